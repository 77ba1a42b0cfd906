/*
 * Shared no-argument action with an empty body, so invoking it has no effect.
 */
package com.eldatix.vpn.ui.screens

internal object VpnScreenNoOp2 : () -> Unit {
    override fun invoke() {}
}
