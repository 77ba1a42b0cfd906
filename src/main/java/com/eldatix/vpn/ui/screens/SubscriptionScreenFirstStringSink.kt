/*
 * Takes a string and does nothing with it, so calling it has no effect.
 */
package com.eldatix.vpn.ui.screens

internal object SubscriptionScreenFirstStringSink : (String) -> Unit {
    override fun invoke(it: String) {}
}
