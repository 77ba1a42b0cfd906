/*
 * Drives MainActivity through a Compose test rule on a fixed 360×720 dp screen, with the
 * view-model factory reset before the activity starts. One test checks that a fresh install opens
 * on the privacy consent. The other accepts the consent and visits each tab. It then opens the
 * logs screen and, after a back press, the bypass-apps screen.
 */
package com.eldatix.vpn

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.eldatix.vpn.i18n.stringsFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class MainActivityTest {
    /**
     * This is not annotated as a rule itself: withFreshViewModels wraps it, so the factory reset
     * runs before the activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = withFreshViewModels(compose)

    @Test
    fun freshInstallShowsPrivacyConsent() {
        val s = stringsFor("en")
        compose.onNodeWithText(s.onbAccept).assertIsDisplayed()
        compose.onNodeWithText(s.onbDecline).assertIsDisplayed()
    }

    @Test
    fun afterConsentEachTabLogsAndAppsOpen() {
        val s = stringsFor("en")
        compose.onNodeWithText(s.onbAccept).performClick()
        compose.onNodeWithText(s.addFirstKey).assertIsDisplayed()
        compose.tab(s.tabSub)
        compose.onNodeWithText(s.subEmptyHint).assertIsDisplayed()
        compose.tab(s.tabProf)
        compose.onNodeWithText(s.profYourId).assertIsDisplayed()
        // No sign-in gateway answers here: the bot opens nothing and says so.
        val bot = compose.onAllNodesWithText(s.tabBot)
        (0 until bot.fetchSemanticsNodes().size).map { bot[it] }.first { it.isDisplayed() }.performClick()
        // The latest toast is polled for up to 15 s. Compose is idled each round so the work
        // behind the tap can finish and post its toast.
        compose.waitUntil(15_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == s.subServer }
        // Every started activity is drained from the shadow application, and none may be an
        // ACTION_VIEW, so no link was opened.
        assertTrue(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        compose.tab(s.tabSet)
        compose.onNodeWithText(s.setTheme).assertIsDisplayed()
        compose.onNodeWithText(s.setLogs).performClick()
        compose.onNodeWithText(s.setLogsEmpty).assertIsDisplayed()
        // The back press leaves the logs screen for settings, where the bypass row is then
        // clicked.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(s.setBypassApp).performClick()
        compose.onNodeWithText(s.splitSearch).assertIsDisplayed()
    }
}
