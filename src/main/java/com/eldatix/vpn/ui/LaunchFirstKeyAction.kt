/*
 * Starts the VPN service with the first key of the given list.
 */
package com.eldatix.vpn.ui

class LaunchFirstKeyAction(private val viewModel: VpnViewModel, private val keys: List<String>) {
    suspend fun execute() { viewModel.launchVpnService(keys.first()) }
}
