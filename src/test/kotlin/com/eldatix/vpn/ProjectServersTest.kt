/*
 * Runs MainActivity against ProjectServers serving a temporary copy of stubs/servers. It covers
 * the update offer, the language taken from the country trace, a refused free-access request and
 * the bot's sign-in link. The rule chain resets view models, copies the data folder, optionally
 * writes a country from the Loc annotation and starts the servers, and only then lets the compose
 * rule launch the activity. This means every request the app makes on start meets prepared data.
 * Tests may edit files under data before acting, and they read the app's outgoing intents through
 * started().
 */
package com.eldatix.vpn

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.data.SavedKey
import com.eldatix.vpn.host.ProjectServers
import com.eldatix.vpn.i18n.stringsFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The update feed, the country trace and the sign-in gateway, answered by the stand-in ProjectServers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class ProjectServersTest {
    /** The trace's country for a test, written into the stand-in's data before the app starts. */
    @Retention(AnnotationRetention.RUNTIME) annotation class Loc(val country: String)

    private val s = stringsFor("en")
    private val app get() = RuntimeEnvironment.getApplication()
    private val tmp = TemporaryFolder()
    /**
     * Assigned in the rule before the activity starts. Changing files in it changes what the
     * servers answer.
     */
    private lateinit var data: File
    private lateinit var servers: ProjectServers
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The stand-in runs, on a copy of stubs/servers, around the activity (view models reset first). */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around { base, d ->
        object : Statement() {
            override fun evaluate() {
                resetViewModelFactory()
                // Each test gets a new folder from TemporaryFolder, so deleting latest.json in one
                // test does not affect another.
                data = tmp.newFolder().also { File("stubs/servers").copyRecursively(it, overwrite = true) }
                d.getAnnotation(Loc::class.java)?.let { File(data, "country").writeText(it.country) }
                // base includes the compose rule, so the activity runs and is torn down while the
                // servers are up; use closes them afterwards, even if the test fails.
                ProjectServers(data).use { servers = it; base.evaluate() }
            }
        }
    }.around(compose)

    @Test
    fun updateOfferedPostponedThenInstalled() {
        // The dialog text is updBody filled with the offered version 1.3.1, and it is matched as a
        // substring.
        val title = String.format(s.updBody, "1.3.1")
        compose.onNodeWithText(s.onbAccept).performClick()
        compose.waitFor(title, substring = true)
        compose.onNodeWithText(s.updLater).performClick()
        compose.onNodeWithText(title).assertDoesNotExist()
        compose.activityRule.scenario.recreate() // the next start checks again
        compose.waitFor(title, substring = true)
        compose.onNodeWithText(s.updUpdate).performClick()
        // The first Update tap comes while installs from unknown sources are not allowed. It must
        // open that settings screen for this package.
        assertEquals("package:${app.packageName}", started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).dataString)
        // Once the permission is granted, the second tap must start a view of the downloaded APK
        // instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText(s.updUpdate).performClick()
        val apk = started(Intent.ACTION_VIEW).data!!
        assertEquals("content://com.eldatix.vpn.fileprovider/updates/eldatix-1.3.1.apk", apk.toString())
        // The served app.apk is compared with what the FileProvider URI opens, so the download
        // must be stored unchanged.
        assertEquals(File(data, "app.apk").readText(), app.contentResolver.openInputStream(apk)!!.reader().readText())
    }

    @Test
    @Loc("DE")
    fun languageFromTrace() {
        // No consent tap is made: the German consent text must appear by itself, and the saved
        // language must be de.
        compose.waitFor(stringsFor("de").onbAccept, substring = true)
        assertEquals("de", PrefsManager(app).language)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // at h720dp the key card at the bottom covers Retry
    fun freeAccessRefusedAndRetried() {
        val region = "Сервис бесплатного доступа в вашем регионе недоступен." // VpnViewModel's text for 403
        File(data, "latest.json").delete() // no update dialog over the VPN tab
        compose.onNodeWithText(s.onbAccept).performClick()
        compose.waitFor(region, substring = true)
        compose.onNodeWithText(s.retry).performClick()
        // Exactly two requests must reach /api/app/free: the one made on start and the one made by
        // Retry. After that, the refusal text shows again.
        compose.waitUntil(15_000) { servers.requests.count { it.endsWith("/api/app/free") } == 2 }
        compose.waitFor(region, substring = true)
    }

    @Test
    fun botOpenedWithMagicLink() {
        val sub = "https://sub.example/s/abc"
        // A saved subscription key makes the bot link carry a token that ProjectServers.token
        // derives from the subscription URL.
        PrefsManager(app).addKey(SavedKey("k1", sub, "Sub", "", 0, 0L))
        compose.onNodeWithText(s.onbAccept).performClick()
        compose.onAllNodesWithText(s.tabProf).onLast().performClick()
        val bot = compose.onAllNodesWithText(s.tabBot)
        (0 until bot.fetchSemanticsNodes().size).map { bot[it] }.first { it.isDisplayed() }.performClick()
        assertEquals("https://sub.sso-gateway.example/bot?start=" + ProjectServers.token(sub), started(Intent.ACTION_VIEW).dataString)
    }

    /** The next started activity with [action], skipping others (e.g. the notification permission's). */
    private fun started(action: String): Intent {
        // Polls for up to 15 s, draining all started intents each round. Intents with another
        // action are consumed and dropped, so a later call cannot find them.
        var found: Intent? = null
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        return found!!
    }
}
