/*
 * Pairs a route string with the label and vector icon shown for it.
 */
package com.eldatix.vpn.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomTab(val route: String, val label: String, val icon: ImageVector)
