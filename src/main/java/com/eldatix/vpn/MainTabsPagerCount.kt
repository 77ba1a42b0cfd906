/*
 * Supplies the current size of TABS whenever invoked as a no-argument function.
 */
package com.eldatix.vpn

internal object MainTabsPagerCount : () -> Int {
    override fun invoke(): Int = TABS.size
}
