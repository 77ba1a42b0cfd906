/*
 * Names the four VPN connection states, which the UI state's status field holds.
 */
package com.eldatix.vpn.ui

enum class VpnStatus { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
