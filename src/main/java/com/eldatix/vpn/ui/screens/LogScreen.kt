/*
 * Shows the log lines in a scrolling monospace list under a row of copy, clear and send buttons.
 * The caller owns the lines, the clearing, the reporting state and the status. The screen itself
 * keeps only the list position. It jumps to the last line whenever the line count changes, and it
 * shows each non-null issueStatus as a toast before calling onConsumeStatus so the caller can
 * clear it.
 */
package com.eldatix.vpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldatix.vpn.i18n.LocalStrings
import com.eldatix.vpn.ui.components.BackScreen

/**
 * The log lines, newest at the bottom, with copy, clear and send. A report status is shown once
 * as a toast and then handed back through onConsumeStatus.
 */
@Composable
fun LogScreen(
    logs: List<String>,
    onClearLogs: () -> Unit,
    onBack: () -> Unit,
    reporting: Boolean = false,
    issueStatus: String? = null,
    onReport: () -> Unit = {},
    onConsumeStatus: () -> Unit = {},
) {
    val scheme = MaterialTheme.colorScheme
    val s = LocalStrings.current
    val context = LocalContext.current
    val listState = rememberLazyListState()

    // Keyed on the status text, so the same message shows again only if the caller resets it to
    // null in between, which onConsumeStatus lets it do.
    LaunchedEffect(issueStatus) {
        if (issueStatus != null) {
            Toast.makeText(context, issueStatus, Toast.LENGTH_SHORT).show()
            onConsumeStatus()
        }
    }
    // Follow the newest line.
    LaunchedEffect(logs.size) {
        // Keyed on the count, not the content, so lines that change while the count stays the same
        // cause no scroll. An empty list after a clear is skipped.
        if (logs.isNotEmpty()) listState.scrollToItem(logs.lastIndex)
    }

    BackScreen(s.setLogs, onBack) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copies all lines joined by newlines, with setLogs as the clip label. The toast shows
            // even when no clipboard service is returned.
            FilledTonalButton(
                onClick = {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                        ?.setPrimaryClip(ClipData.newPlainText(s.setLogs, logs.joinToString("\n")))
                    Toast.makeText(context, s.setLogsCopied, Toast.LENGTH_SHORT).show()
                },
                enabled = logs.isNotEmpty(),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text(s.copy, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Copy and clear are both disabled while there are no lines.
            FilledTonalButton(
                onClick = onClearLogs,
                enabled = logs.isNotEmpty(),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text(s.clear, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Disabled while reporting, so a second send cannot start until the caller clears the
            // reporting flag. The larger weight gives the longer label more room.
            Button(
                onClick = onReport,
                enabled = !reporting,
                modifier = Modifier.weight(1.3f),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text(if (reporting) s.loading else s.setLogsSend, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        Spacer(Modifier.height(12.dp))
        // weight(1f) lets the log card take the rest of BackScreen's column, which gives the inner
        // LazyColumn a bounded height.
        Surface(
            Modifier.fillMaxWidth().weight(1f).padding(bottom = 12.dp),
            shape = RoundedCornerShape(20.dp),
            color = scheme.surfaceVariant,
            tonalElevation = 3.dp,
        ) {
            if (logs.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(s.setLogsEmpty, style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant)
                }
            } else {
                // Shares listState with the scroll effect above. Lines have no keys, so items are
                // tracked by position.
                LazyColumn(state = listState, contentPadding = PaddingValues(12.dp)) {
                    items(logs) { line ->
                        Text(line, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(vertical = 1.dp))
                    }
                }
            }
        }
    }
}
