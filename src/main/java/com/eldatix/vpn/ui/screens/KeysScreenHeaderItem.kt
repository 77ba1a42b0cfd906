/*
 * Draws the header of the keys list. It shows a title row with the key count against the cap and
 * an add button, then a hint line chosen by the count, then a row with site and bot actions. The
 * button count, its enabled flag and the hint all compare keys.size with PrefsManager.MAX_KEYS, so
 * they agree with each other. The header only reads keys. A tap on the add button goes through
 * ShowAddOnClick, which is built with the shared showAdd state.
 */
package com.eldatix.vpn.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.i18n.Strings
import com.eldatix.vpn.ui.KeyRow

internal class KeysScreenHeaderItem(
    private val keys: List<KeyRow>,
    private val strings: Strings,
    private val showAdd: MutableState<Boolean>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Spacer(Modifier.height(32.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title fill the spare width, which pushes the count and the
                // button to the end of the row.
                Text(strings.labelSub, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                // Shows the count against PrefsManager's cap, at which the add button below is
                // disabled too.
                Text("${keys.size}/${PrefsManager.MAX_KEYS}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                // The click handler is remembered with no keys, so the showAdd passed on the first
                // composition is the one kept across recompositions. When keys.size equals
                // MAX_KEYS, the button is disabled.
                FilledIconButton(
                    onClick = remember { ShowAddOnClick(showAdd) },
                    modifier = Modifier.size(44.dp),
                    enabled = keys.size < PrefsManager.MAX_KEYS,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primary),
                ) { AddKeyIcon(strings)() }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                when {
                    // Empty is checked before the cap, so zero keys show the empty hint. At the cap,
                    // the max hint replaces the tap hint.
                    keys.isEmpty() -> strings.subEmptyHint
                    keys.size >= PrefsManager.MAX_KEYS -> strings.subMaxHint
                    else -> strings.subTapHint
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(14.dp))
            // Both actions are built from context again on each composition.
            SubActionRow(OpenSiteAction(context), OpenBotAction(context))
            Spacer(Modifier.height(18.dp))
        }
    }
}
