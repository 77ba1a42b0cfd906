package com.eldatix.vpn.ui

import com.eldatix.vpn.data.Server

data class VpnUiState(
    val status: VpnStatus = VpnStatus.DISCONNECTED,
    val logs: List<String> = emptyList(),
    val errorMessage: String? = null,

    // Saved keys with their ping results.
    val keys: List<KeyRow> = emptyList(),
    // Id of the currently-active key, or null if none selected.
    val activeKeyId: String? = null,

    val servers: List<Server> = emptyList(),
    val selectedServerId: String? = null,
    val autoSelectServer: Boolean = true,

    val subscriptionTitle: String? = null,
    val subscriptionExpireAt: Long = 0L,
    val subscriptionTrafficTotal: Long = 0L,
    val subscriptionTrafficUsed: Long = 0L,
    val subscriptionUrl: String? = null,

    val freeProvisioning: Boolean = false,
    val serversLoading: Boolean = false,
    val serversError: String? = null,

    // "Send logs" on the logs screen: running, and the status to show once.
    val reportingIssue: Boolean = false,
    val issueStatus: String? = null,
) {
    /**
     * True when keys exist and one of them is the active key.
     */
    val hasKey: Boolean get() = keys.isNotEmpty() && activeKey != null

    val activeKey: KeyRow? get() = keys.firstOrNull { it.key.id == activeKeyId }

    val freeKey: KeyRow? get() = keys.firstOrNull { it.key.isFree }

    val paidKeys: List<KeyRow> get() = keys.filter { !it.key.isFree }

    /**
     * True when paid keys exist, unless the active key is paid and its
     * subscription has already expired.
     */
    val paidActive: Boolean get() {
        // With no paid keys, paid is never active. If paid keys exist but a free or no key is
        // active, expiry is not checked.
        if (paidKeys.isEmpty()) return false
        val act = activeKey
        // If subscriptionExpireAt is set and is in the past, treat the paid sub as lapsed.
        if (act != null && !act.key.isFree &&
            subscriptionExpireAt > 0 && subscriptionExpireAt * 1000L < System.currentTimeMillis()) return false
        return true
    }

    /** Show the free key card only when a free key exists AND paid is not active. */
    val showFreeCard: Boolean get() = freeKey != null && !paidActive

    /** True when the free key is currently selected and paid is not active. */
    val freeIsActive: Boolean get() = freeKey != null && !paidActive && activeKey?.key?.isFree == true

    // Convenience proxies for the active key.
    val keyRemark: String? get() = activeKey?.key?.remark
    val keyServer: String? get() = activeKey?.key?.server
    val activeKeyIsFree: Boolean get() = activeKey?.key?.isFree == true

    /**
     * The server currently in effect.
     * In AUTO mode picks the pinged server with the lowest ping; in MANUAL mode the selected one.
     * Falls back to the server with the lowest priority value.
     */
    val activeServer: Server? get() {
        if (servers.isEmpty()) return null
        return if (!autoSelectServer) {
            // If selectedServerId matches no server, this falls back to the lowest priority value.
            servers.firstOrNull { it.id == selectedServerId } ?: servers.minByOrNull { it.priority }
        } else {
            // Servers without a ping are dropped first, so pingMs!! cannot throw.
            servers.filter { it.pingMs != null }.minByOrNull { it.pingMs!! } ?: servers.minByOrNull { it.priority }
        }
    }

    /**
     * A total of 0 means no limit, so it is never exceeded.
     */
    val trafficExceeded: Boolean
        get() = subscriptionTrafficTotal > 0 && subscriptionTrafficUsed >= subscriptionTrafficTotal
}
