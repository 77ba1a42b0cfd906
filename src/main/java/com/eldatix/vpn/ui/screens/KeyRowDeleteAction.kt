/*
 * Wraps one row so that calling it with no arguments hands that row's key id to the delete
 * callback.
 */
package com.eldatix.vpn.ui.screens

import com.eldatix.vpn.ui.KeyRow

internal class KeyRowDeleteAction(
    private val onDelete: (String) -> Unit,
    private val row: KeyRow
) : () -> Unit {
    override fun invoke() {
        onDelete(row.key.id)
    }
}
