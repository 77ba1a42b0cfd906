package com.eldatix.vpn.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * id is matched against the accentColorKey argument of EldaTixTheme.
 */
data class AccentPalette(
    val id: String,
    val label: String,
    /** Основной акцент — яркий, для чёрного фона (тёмная тема). */
    val dark: Color,
    /** Основной акцент — насыщенный, для белого фона (светлая тема). */
    val light: Color,
    val secondary: Color
)
