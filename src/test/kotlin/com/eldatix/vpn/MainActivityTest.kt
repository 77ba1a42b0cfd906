package com.eldatix.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.eldatix.vpn.i18n.stringsFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsPrivacyConsent() {
        val s = stringsFor("en")
        compose.onNodeWithText(s.onbAccept).assertIsDisplayed()
        compose.onNodeWithText(s.onbDecline).assertIsDisplayed()
    }
}
