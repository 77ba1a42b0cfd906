/*
 * Takes a string and discards it, so calling it changes nothing.
 */
package com.eldatix.vpn.ui.screens

internal object SubscriptionScreenSecondStringSink : (String) -> Unit {
    override fun invoke(it: String) {}
}
