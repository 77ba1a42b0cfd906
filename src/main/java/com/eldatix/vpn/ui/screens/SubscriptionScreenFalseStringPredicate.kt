/*
 * Rejects every string: it ignores its input and always returns false.
 */
package com.eldatix.vpn.ui.screens

internal object SubscriptionScreenFalseStringPredicate : (String) -> Boolean {
    override fun invoke(it: String): Boolean = false
}
