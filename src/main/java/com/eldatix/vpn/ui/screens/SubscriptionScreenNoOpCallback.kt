/*
 * Supplies one shared string callback that ignores its argument and does nothing.
 */
package com.eldatix.vpn.ui.screens

internal object SubscriptionScreenNoOpCallback : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
