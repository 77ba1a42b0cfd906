package com.eldatix.vpn.ui

import com.eldatix.vpn.data.SavedKey
import java.util.UUID

class ProvisionFreeTierAction(
    private val url: String,
    private val viewModel: VpnViewModel,
) {
    suspend fun execute() {
        // A blank server and zero port make PingOneAction skip this key.
        val saved = SavedKey(
            id = UUID.randomUUID().toString(),
            url = url,
            label = viewModel.strings.freeAccess,
            server = "",
            port = 0,
            createdAt = System.currentTimeMillis(),
            isFreeTier = true,
        )
        val added = viewModel.prefs.addKey(saved)
        // A null from addKey, or active paid access, leaves the current active key unchanged.
        if (added != null && !viewModel._state.value.paidActive) {
            viewModel.prefs.setActiveKeyId(added.id)
        }
        viewModel.reloadKeys()
        viewModel._state.value = viewModel._state.value.copy(message = null, provisioning = false)
    }
}
