/*
 * Draws one key row of a lazy list from its index. It looks up the row, checks whether it is the
 * active key, and passes KeyItem a name, traffic, expiry and server list. Only the active row gets
 * the subscription figures and servers; every other row gets zeros and an empty list. The select
 * and delete callbacks are wrapped per row and remembered, keyed on the callback and the row, so
 * recomposition reuses them until either one changes.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldatix.vpn.data.Server
import com.eldatix.vpn.i18n.Strings
import com.eldatix.vpn.ui.KeyRow

internal class KeysItemContent(
    private val items: List<KeyRow>,
    private val activeKeyId: String?,
    private val subscriptionTitle: String?,
    private val subscriptionTrafficUsed: Long,
    private val subscriptionTrafficTotal: Long,
    private val subscriptionExpireAt: Long,
    private val servers: List<Server>,
    private val selectedServerId: String?,
    private val onSelectServer: (String) -> Unit,
    private val onSelect: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val strings: Strings
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index must lie within items, or this lookup throws.
            val row = items[index]
            // When activeKeyId is null no id matches it, so no row is active.
            val isActive = row.key.id == activeKeyId
            val remark = row.key.remark
            // The subscription title replaces the name only for the active row with a blank
            // server. Otherwise a blank remark falls back to strings.labelSub.
            val display = if (row.key.server.isBlank() && isActive && !subscriptionTitle.isNullOrBlank()) subscriptionTitle else remark.ifBlank { strings.labelSub }
            // A row that is not active shows zero used, zero total and zero expiry. For example,
            // if row 0 is active, row 1 gets 0, 0 and 0 whatever the subscription holds.
            val used = if (isActive) subscriptionTrafficUsed else 0L
            val total = if (isActive) subscriptionTrafficTotal else 0L
            val expireAt = if (isActive) subscriptionExpireAt else 0L
            // Only the active row gets the server list, so only it can offer a server choice.
            val serverList = if (isActive) servers else emptyList()
            // selectedServerId and onSelectServer go to every row unchanged, whether it is active
            // or not.
            KeyItem(
                keyRow = row,
                isActive = isActive,
                displayName = display,
                usedBytes = used,
                totalBytes = total,
                expireAt = expireAt,
                servers = serverList,
                selectedServerId = selectedServerId,
                onSelectServer = onSelectServer,
                onSelect = remember(onSelect, row) { KeyRowSelectAction(onSelect, row) },
                onDelete = remember(onDelete, row) { KeyRowDeleteAction(onDelete, row) },
                modifier = Modifier.padding(bottom = 10.dp)
            )
        }
    }
}
