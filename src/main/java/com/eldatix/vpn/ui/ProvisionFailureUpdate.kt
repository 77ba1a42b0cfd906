/*
 * Records a failed free provisioning attempt by showing its message and clearing the in-progress
 * flag.
 */
package com.eldatix.vpn.ui

import com.eldatix.vpn.free.FreeProvisionClient

internal fun VpnViewModel.provisionFailureUpdate(outcome: FreeProvisionClient.Outcome) {
    // Callers must pass a Failure outcome, since any other Outcome makes this cast throw.
    _state.value = _state.value.copy(
        errorMessage = (outcome as FreeProvisionClient.Outcome.Failure).message,
        freeProvisioning = false
    )
}
