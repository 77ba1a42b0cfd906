/*
 * Disconnects, then puts the state into ERROR with the traffic-limit message.
 */
package com.eldatix.vpn.ui

internal fun VpnViewModel.onTrafficLimitReached() {
    disconnect()
    _state.value = _state.value.copy(
        status = VpnStatus.ERROR,
        errorMessage = getStrings().limitHit
    )
}
