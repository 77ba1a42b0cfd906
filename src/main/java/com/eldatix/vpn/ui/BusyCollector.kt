/*
 * Copies each emitted busy flag into the shared state's serversLoading field and keeps every other
 * field.
 */
package com.eldatix.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

class BusyCollector(private val viewModel: VpnViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.value = viewModel._state.value.copy(serversLoading = value)
    }
}
