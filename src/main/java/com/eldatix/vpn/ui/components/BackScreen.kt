/*
 * Lays out a full-screen page with a back row on top and the caller's content below, all inside
 * the system bar insets. The title takes the remaining width and is cut to one line. Optional
 * actions sit at the right end of the same row. The column does not scroll, so content must size
 * itself with weight or fillMaxSize or bring its own scrolling.
 */
package com.eldatix.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldatix.vpn.i18n.LocalStrings

/** A screen opened over the tabs (logs, bypass apps): back button and title, then its content. */
@Composable
fun BackScreen(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background comes before the insets padding, so the colour also fills behind the status
    // and navigation bars. The 16 dp side padding applies to both the header and the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                // The content description comes from the current Strings, so it follows the app
                // language.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = LocalStrings.current.back, tint = MaterialTheme.colorScheme.onBackground)
            }
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Actions come after the weighted title, so a long title is shortened with an ellipsis
            // instead of pushing them off the row.
            actions()
        }
        // Content is placed in the same ColumnScope, so its weight modifiers share the height left
        // under the header.
        content()
    }
}
