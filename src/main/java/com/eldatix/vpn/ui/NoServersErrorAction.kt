package com.eldatix.vpn.ui

/**
 * Switches status to ERROR with the subNoServers message; other fields are kept.
 */
class NoServersErrorAction(private val viewModel: VpnViewModel) {
    suspend fun execute() {
        viewModel._state.value = viewModel._state.value.copy(
            status = VpnStatus.ERROR, errorMessage = viewModel.getStrings().subNoServers
        )
    }
}
