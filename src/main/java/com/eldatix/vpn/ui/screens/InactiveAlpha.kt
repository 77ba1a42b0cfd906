/*
 * Graphics-layer block that dims content to 40% opacity when inactive and otherwise leaves it
 * fully opaque.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.ui.graphics.GraphicsLayerScope

private class InactiveAlpha(private val inactive: Boolean) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = if (inactive) 0.4f else 1f
    }
}
