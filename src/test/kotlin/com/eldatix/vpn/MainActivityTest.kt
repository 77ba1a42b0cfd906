package com.eldatix.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.eldatix.vpn.i18n.stringsFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class MainActivityTest {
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
        compose.onNodeWithText(s.subTint).assertIsDisplayed()
        compose.tab(s.tabProf)
        compose.onNodeWithText(s.profYourId).assertIsDisplayed()
        compose.tab(s.tabSet)
        compose.onNodeWithText(s.setTheme).assertIsDisplayed()
        compose.onNodeWithText(s.setLogs).performClick()
        compose.onNodeWithText(s.setLogsEmpty).assertIsDisplayed()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(s.setBypassApp).performClick()
        compose.onNodeWithText(s.splitSearch).assertIsDisplayed()
    }
}
