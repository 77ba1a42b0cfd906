/*
 * Implements a (String) -> Unit callback that ignores its argument and does nothing.
 */
package com.eldatix.vpn.ui.screens

private object KeysScreenNoSelect : (String) -> Unit {
    override fun invoke(s: String) {}
}
