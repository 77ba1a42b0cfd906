/*
 * Draws a 40 dp rounded square tinted with the theme's primary colour at 15 percent alpha, with
 * the icon centred in full primary colour.
 */
package com.eldatix.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The accent-tinted rounded tile that carries the icon of a card row or a heading. */
@Composable
fun IconTile(icon: ImageVector, iconSize: Dp = 20.dp) {
    val scheme = MaterialTheme.colorScheme
    Box(
        Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(scheme.primary.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative and has no content description. iconSize changes only the glyph
        // and never the 40 dp tile.
        Icon(icon, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(iconSize))
    }
}
