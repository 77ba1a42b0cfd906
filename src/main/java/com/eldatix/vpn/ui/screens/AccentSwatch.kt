/*
 * Draws a 28 dp circle filled with a palette's dark colour, outlined in the theme's onSurface
 * colour only when that palette is the selected accent.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldatix.vpn.ui.theme.AccentPalette

internal class AccentSwatch(private val palette: AccentPalette, private val accentColor: String) {
    @Composable
    operator fun invoke() {
        Box(
            Modifier
                .size(28.dp)
                .background(palette.dark, CircleShape)
                .border(
                    if (accentColor == palette.id) 3.dp else 0.dp,
                    MaterialTheme.colorScheme.onSurface,
                    CircleShape,
                ),
        )
    }
}
