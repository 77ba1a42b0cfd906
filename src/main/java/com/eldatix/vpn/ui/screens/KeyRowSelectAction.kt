/*
 * Binds one row to the select callback, so that calling it passes that row's key id.
 */
package com.eldatix.vpn.ui.screens

import com.eldatix.vpn.ui.KeyRow

internal class KeyRowSelectAction(
    private val onSelect: (String) -> Unit,
    private val row: KeyRow
) : () -> Unit {
    override fun invoke() {
        onSelect(row.key.id)
    }
}
