/*
 * Measures TCP latency to one saved key's server and stores the result in that key's entry in the
 * shared state.
 */
package com.eldatix.vpn.ui

import com.eldatix.vpn.data.SavedKey

class PingOneAction(private val savedKey: SavedKey, private val viewModel: VpnViewModel) {
    suspend fun execute() {
        if (savedKey.server.isBlank()) return
        val ms = viewModel.measureTcpLatency(savedKey.server, savedKey.port, 2500)
        val current = viewModel._state.value.keys.toMutableList()
        val targetIndex = current.indexOfFirst { it.key.id == savedKey.id }
        // If the key was removed while it was being measured, nothing is written.
        if (targetIndex < 0) return
        current[targetIndex] = current[targetIndex].copy(pingMs = ms, reachable = ms != null)
        viewModel._state.value = viewModel._state.value.copy(keys = current)
    }
}
