package com.eldatix.vpn.ui

import com.eldatix.vpn.data.SavedKey

/**
 * One saved key with its ping result. pingMs is null when no ping value is known.
 */
data class KeyRow(
    val key: SavedKey,
    val pingMs: Int? = null,
    val reachable: Boolean = true,
)
