package com.eldatix.vpn.ui

import com.eldatix.vpn.data.Server

class LoadServersAction(private val viewModel: VpnViewModel, private val servers: List<Server>) {
    suspend fun execute() {
        // Pings are refreshed only after updateServers returns.
        viewModel.serverRepo.updateServers(servers); viewModel.refreshServerPings()
    }
}
