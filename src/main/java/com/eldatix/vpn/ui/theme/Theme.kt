/*
 * Builds a Material 3 colour scheme from an accent palette and light or dark mode, then applies it
 * through MaterialTheme. It also makes the system bars transparent, with icon contrast matching
 * the mode. EldaTixTheme resolves the palette and picks one of the two private builders. It then
 * syncs the window before wrapping the content.
 */
package com.eldatix.vpn.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * The dark scheme uses the palette's bright dark accent for both primary and tertiary, while
 * background and surface come from the fixed dark constants.
 */
private fun buildDarkScheme(p: AccentPalette) = darkColorScheme(
    primary = p.dark,
    onPrimary = Color.White,
    secondary = p.secondary,
    onSecondary = Color.White,
    tertiary = p.dark,
    background = DarkBg,
    onBackground = TextOnDark,
    surface = DarkSurface,
    onSurface = TextOnDark,
    surfaceVariant = DarkCard,
    onSurfaceVariant = TextOnDarkSecondary,
    error = statusDisconnected,
    outline = DarkCardBorder,
    outlineVariant = DarkDivider
)

private fun buildLightScheme(p: AccentPalette) = lightColorScheme(
    primary = p.light,
    onPrimary = Color.White,
    secondary = p.secondary,
    onSecondary = Color.White,
    tertiary = p.light,
    background = LightBg,
    onBackground = TextOnLight,
    surface = LightSurface,
    onSurface = TextOnLight,
    surfaceVariant = LightCard,
    onSurfaceVariant = TextOnLightSecondary,
    error = statusDisconnected,
    outline = LightCardBorder,
    outlineVariant = LightDivider
)

@Composable
fun EldaTixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    accentColorKey: String = "blue",
    content: @Composable () -> Unit
) {
    // An unknown key falls back to the first palette: accentColorKey = "red" matches no id and
    // yields blue.
    val palette = ACCENT_PALETTES.firstOrNull { it.id == accentColorKey } ?: ACCENT_PALETTES[0]
    val scheme = if (darkTheme) buildDarkScheme(palette) else buildLightScheme(palette)

    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar settings follow darkTheme
        // when it changes.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = Color.Transparent.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // A light bar appearance means dark icons, which the light background needs; the
                // dark theme turns it off so the icons stay light.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = scheme,
        typography = AppTypography,
        content = content
    )
}
