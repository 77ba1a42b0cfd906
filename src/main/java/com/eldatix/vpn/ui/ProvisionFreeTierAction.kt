/*
 * Saves a free-tier key for the given URL and makes it active unless a paid key is active. It then
 * reloads keys and clears both the provisioning flag and the error.
 */
package com.eldatix.vpn.ui

import com.eldatix.vpn.data.SavedKey
import java.util.UUID

class ProvisionFreeTierAction(
    private val url: String,
    private val viewModel: VpnViewModel,
) {
    suspend fun execute() {
        // The server is blank and the port is 0, so PingOneAction skips this key.
        val saved = SavedKey(
            id = UUID.randomUUID().toString(),
            url = url,
            remark = viewModel.getStrings().freeActive,
            server = "",
            port = 0,
            addedAt = System.currentTimeMillis(),
            isFree = true,
        )
        val added = viewModel.prefs.addKey(saved)
        if (added != null && !viewModel._state.value.paidActive) {
            viewModel.prefs.activeKeyId = added.id
        }
        viewModel.reloadKeys()
        viewModel._state.value = viewModel._state.value.copy(errorMessage = null, freeProvisioning = false)
    }
}
