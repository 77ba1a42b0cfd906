/*
 * Pings every server in a list concurrently, with each probe gated by one shared semaphore.
 */
package com.eldatix.vpn.ui

import com.eldatix.vpn.data.Server
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

suspend fun VpnViewModel.pingAllServers(list: List<Server>) {
    // At most 8 pings run at the same time
    val sem = Semaphore(8)
    coroutineScope {
        // coroutineScope returns only after every ping has finished, and one failing ping cancels
        // the others.
        list.map { s -> async { pingServerGated(sem, s) } }.awaitAll()
    }
}
