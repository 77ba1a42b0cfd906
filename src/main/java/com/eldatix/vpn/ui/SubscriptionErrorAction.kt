/*
 * Puts the state in ERROR with subFailFmt filled in from the exception message, or empty text when
 * the exception has none.
 */
package com.eldatix.vpn.ui

class SubscriptionErrorAction(private val viewModel: VpnViewModel, private val e: Exception) {
    suspend fun execute() {
        viewModel._state.value = viewModel._state.value.copy(
            status = VpnStatus.ERROR,
            errorMessage = viewModel.getStrings().subFailFmt.format(e.message ?: ""),
        )
    }
}
