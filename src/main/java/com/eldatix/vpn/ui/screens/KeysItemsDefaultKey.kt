/*
 * Ignores whatever item it is given and always returns null.
 */
package com.eldatix.vpn.ui.screens

internal object KeysItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
