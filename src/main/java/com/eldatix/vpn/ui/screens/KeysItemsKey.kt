/*
 * Turns a per-row key function into an index-based one by reading items[index].
 */
package com.eldatix.vpn.ui.screens

import com.eldatix.vpn.ui.KeyRow

internal class KeysItemsKey(
    private val key: (KeyRow) -> Any,
    private val items: List<KeyRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
