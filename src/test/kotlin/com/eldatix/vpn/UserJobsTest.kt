/*
 * Drives MainActivity through everyday user tasks. These are settings for theme, accent and
 * language, copying the device id, viewing and sharing logs, choosing apps that bypass the VPN,
 * crash logging, the close-app broadcast and the privacy choice. Each test acts on the screen and
 * then checks the outcome through PrefsManager, the clipboard, toasts or intents recorded by
 * Robolectric shadows. The prefs property builds a new PrefsManager on every read, so checks see
 * what the UI has stored.
 */
package com.eldatix.vpn

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.eldatix.vpn.data.DisallowedAppsRegistry
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.i18n.stringsFor
import com.eldatix.vpn.service.VpnCore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The user's jobs of issue 8, each done through MainActivity as a user does it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class UserJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules = withFreshViewModels(compose)
    private val en = stringsFor("en")
    private val app: App = ApplicationProvider.getApplicationContext()
    private val prefs get() = PrefsManager(app)

    @Test
    fun settingsThemeAccentAndLanguage() {
        openSettings()
        // Idles first so the theme change is applied, then reads whether the status bar is set for
        // light backgrounds.
        val lightBars = { compose.waitForIdle(); WindowCompat.getInsetsController(compose.activity.window, compose.activity.window.decorView).isAppearanceLightStatusBars }
        choose(en.setTheme, en.themeDark)
        assertEquals("dark", prefs.darkMode)
        assertFalse(lightBars())
        // The dark theme must give dark status bars, while the system theme must give light ones
        // on this host.
        choose(en.setTheme, en.themeSystem)
        assertEquals("system", prefs.darkMode)
        assertTrue(lightBars())
        choose(en.setAccentColor, en.accentPink)
        assertEquals("pink", prefs.accentColor)
        compose.onNodeWithText(en.accentPink).assertIsDisplayed()
        choose(en.setLang, "Deutsch")
        val de = stringsFor("de")
        // Pairs of English and German labels from settings and the tab bar. Each German label must
        // show and its English one must not.
        val texts = listOf(en.setTitle to de.setTitle, en.setTheme to de.setTheme, en.setBypassApp to de.setBypassApp, en.setLogs to de.setLogs, en.tabProf to de.tabProf)
        // The check runs once now and once after recreate, so the language must survive an
        // activity restart.
        for (restart in listOf(false, true)) {
            if (restart) compose.activityRule.scenario.recreate()
            for ((e, d) in texts) assertTrue("$d / $e", has(d) && !has(e))
        }
    }

    @Test
    fun profileCopiesDeviceId() {
        compose.onNodeWithText(en.onbAccept).performClick()
        compose.tab(en.tabProf)
        val id = prefs.deviceId
        compose.onNodeWithText(id).assertIsDisplayed()
        // The copy button must put the exact device id on the clipboard and confirm with the
        // profCopied toast.
        compose.onNodeWithContentDescription(en.copy).performClick()
        assertEquals(id, clipboard())
        assertEquals(en.profCopied, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logsListCopyClearAndSend() {
        openSettings()
        compose.onNodeWithText(en.setLogs).performClick()
        // A line logged while the logs screen is open must appear without reopening the screen.
        VpnCore.log("tunnel up")
        compose.onNodeWithText("tunnel up", substring = true).assertIsDisplayed()
        compose.onNodeWithText(en.copy).performClick()
        assertTrue(clipboard().contains("tunnel up"))
        compose.onNodeWithText(en.setLogsSend).performClick()
        compose.waitForIdle()
        // Started activities are drained until the share chooser is found, and the ones skipped on
        // the way are dropped.
        val chooser = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION") val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("tunnel up"))
        assertEquals(en.setLogsSend, ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount()) // copy's toast, then the send status once
        compose.onNodeWithText(en.clear).performClick()
        compose.onNodeWithText(en.setLogsEmpty).assertIsDisplayed()
    }

    @Test
    fun bypassAppsSearchToggleResetAndCount() {
        install("ru.sberbankmobile", "Sber")
        install("com.example.notes", "Notes")
        openSettings()
        // The bypass row must read 1 before any change and 2 after Notes is added.
        compose.waitFor(String.format(en.splitCountFmt, 1)).performClick()
        compose.waitFor("Sber")
        // The search text not must hide Sber, while Notes, which contains it, stays listed.
        compose.onNodeWithText(en.splitSearch).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("not")) }
        assertFalse(has("Sber"))
        compose.onNodeWithText("Notes").performClick()
        assertEquals(DisallowedAppsRegistry.DEFAULT_PACKAGES + "com.example.notes", prefs.disallowedApps)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor(String.format(en.splitCountFmt, 2)).performClick()
        compose.onNodeWithText(en.reset).performClick()
        assertTrue("com.example.notes" in prefs.disallowedApps) // nothing reset before the confirmation
        // The first Reset only opens a confirmation. The last node with that label is the dialog's
        // button.
        compose.onAllNodesWithText(en.reset).onLast().performClick()
        assertEquals(DisallowedAppsRegistry.DEFAULT_PACKAGES, prefs.disallowedApps)
        // Korean and Hindi word the count line the other way round: the selected count still fills its slot.
        assertEquals("40개 중 3개 선택됨", String.format(stringsFor("ko").splitSelectedFmt, 3, 40))
        assertEquals("40 में से 3 चयनित", String.format(stringsFor("hi").splitSelectedFmt, 3, 40))
    }

    @Test
    fun crashIsLoggedAndPassedOn() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        try {
            // A recording handler is installed before App.onCreate. The handler that onCreate sets
            // must write crash_log.txt and then pass the same throwable to this earlier one.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
            app.onCreate()
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            val log = File(app.filesDir, "crash_log.txt").readText()
            assertTrue(log, log.contains("Thread: ${Thread.currentThread().name}") && log.contains("IllegalStateException: boom") && log.contains("at com.eldatix.vpn.UserJobsTest"))
            assertSame(boom, passedOn)
        } finally {
            // The JVM-wide handler is restored even when an assertion fails, so later tests keep
            // the runner's handler.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun closeAppBroadcastFinishesActivity() {
        val activity = compose.activity
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(MainActivity.ACTION_CLOSE_APP).setPackage(app.packageName))
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyDeclineClosesAndAcceptIsRemembered() {
        val first = compose.activity
        compose.onNodeWithText(en.onbDecline).performClick()
        assertTrue(first.isFinishing)
        assertFalse(prefs.privacyConsentGiven)
        // The first scenario is closed so two fresh launches follow. The first launch accepts the
        // consent, and the second must open straight on the empty keys screen.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { compose.onNodeWithText(en.onbAccept).performClick() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(en.addFirstKey).assertIsDisplayed()
            assertFalse(has(en.onbAccept))
        }
    }

    private fun openSettings() {
        compose.onNodeWithText(en.onbAccept).performClick()
        compose.tab(en.tabSet)
    }

    /** Opens a settings dialog by its row and picks one choice. */
    private fun choose(row: String, choice: String) {
        compose.onNodeWithText(row).performClick()
        compose.onNodeWithText(choice).performClick()
    }

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the text of the first item in the primary clip, and throws if the clipboard holds
     * nothing.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /**
     * Registers a package in the shadow package manager with a fixed label, so the app list shows
     * it by that name.
     */
    private fun install(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
}
