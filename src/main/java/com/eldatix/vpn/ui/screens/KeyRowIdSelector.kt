/*
 * Maps a key row to its key id and reads nothing else from it.
 */
package com.eldatix.vpn.ui.screens

import com.eldatix.vpn.ui.KeyRow

internal object KeyRowIdSelector : (KeyRow) -> String {
    override fun invoke(row: KeyRow): String = row.key.id
}
