/*
 * Shared click action that does nothing when invoked; one object serves every use.
 */
package com.eldatix.vpn.ui.screens

internal object StatusBlockEmptyAction : () -> Unit {
    override fun invoke() {}
}
