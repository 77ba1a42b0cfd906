/*
 * Writes each emitted error string to serversError in the shared state and keeps the other fields.
 */
package com.eldatix.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

class ErrorCollector(private val viewModel: VpnViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.value = viewModel._state.value.copy(serversError = value)
    }
}
