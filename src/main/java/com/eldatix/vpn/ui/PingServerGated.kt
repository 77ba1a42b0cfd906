package com.eldatix.vpn.ui

import com.eldatix.vpn.data.Server
import kotlinx.coroutines.sync.Semaphore

internal suspend fun VpnViewModel.pingServerGated(gate: Semaphore, server: Server) {
    gate.acquire()
    // Release happens in finally, so a failed or cancelled ping still frees its permit.
    try {
        val ms = measureTcpLatency(server.host, server.port, timeoutMs = 2000)
        // Unreachable servers are stored with the largest possible ping
        serverRepo.updatePing(server.id, ms?.toLong() ?: Long.MAX_VALUE)
    } finally {
        gate.release()
    }
}
