/*
 * Helpers shared by the Robolectric Compose tests. A rule clears the view-model factory's cached
 * instance before the activity starts. Extensions on the compose rule click a bottom tab, wait for
 * text and paste into the add-key dialog. The reset has to be the outer rule so it runs before the
 * compose rule launches the activity.
 */
package com.eldatix.vpn

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.eldatix.vpn.i18n.stringsFor
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/**
 * Lifecycle 2.6's AndroidViewModelFactory keeps the first Application it sees: under Robolectric
 * (a new Application per test) later tests' view models would get an old one and its prefs.
 */
fun resetViewModelFactory() =
    AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)

/** The compose rule behind resetViewModelFactory. */
fun withFreshViewModels(compose: TestRule): RuleChain =
    RuleChain.outerRule { base, _ -> resetViewModelFactory(); base }.around(compose)

/** Clicks the bottom bar's tab: its label is the last node with that text (a page may show it too). */
fun AndroidComposeTestRule<*, out ComponentActivity>.tab(label: String) =
    onAllNodesWithText(label).onLast().performClick()

/** Waits (15 s at most) until a node shows [text], then returns it. */
fun AndroidComposeTestRule<*, out ComponentActivity>.waitFor(text: String, substring: Boolean = false) = run {
    // Polls for up to 15 s and throws on timeout. The same query is then run again, and its last
    // match is returned, just as tab() takes the last match.
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText(text, substring).onLast()
}

/** Pastes a key or a link into the keys tab's add dialog and saves it (English screens). */
fun AndroidComposeTestRule<*, out ComponentActivity>.paste(text: String) = stringsFor("en").let { s ->
    onNodeWithContentDescription(s.addKeyTitle).performClick()
    // The dialog is expected to have one editable field, which SetText fills in a single step.
    onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    onNodeWithText(s.save).performClick()
}
