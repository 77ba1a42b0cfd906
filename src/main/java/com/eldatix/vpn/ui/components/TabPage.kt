/*
 * Lays out a tab's page as one vertically scrolling column under the status bar: a 32 dp gap, the
 * bold headline, an 18 dp gap, then the caller's content.
 */
package com.eldatix.vpn.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A tab's page (profile, settings): its heading, then its content, scrolling together. */
@Composable
fun TabPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Scrolling is on the column itself, so the heading scrolls away with the content. Children
    // get an unbounded height here, so a LazyColumn or fillMaxSize child cannot size against the
    // screen.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(32.dp))
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        content()
    }
}
