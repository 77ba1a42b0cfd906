/*
 * Connecting from the toggle simply delegates to connect, adding nothing else.
 */
package com.eldatix.vpn.ui

internal fun VpnViewModel.connectFromToggle() = connect()
