/*
 * Stores each emitted server list in the shared state. Pings are refreshed only when the ordered
 * list of server ids changes.
 */
package com.eldatix.vpn.ui

import com.eldatix.vpn.data.Server
import kotlinx.coroutines.flow.FlowCollector

class ServersCollector(private val viewModel: VpnViewModel) : FlowCollector<List<Server>> {
    override suspend fun emit(value: List<Server>) {
        val oldIds = viewModel._state.value.servers.map { it.id }
        val newIds = value.map { it.id }
        val listChanged = oldIds != newIds
        viewModel._state.value = viewModel._state.value.copy(servers = value)
        // An empty list never triggers a ping refresh.
        if (value.isNotEmpty() && listChanged) {
            viewModel.refreshServerPings()
        }
    }
}
