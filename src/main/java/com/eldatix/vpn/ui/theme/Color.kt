/*
 * Holds the fixed colours of the UI and the list of selectable accent palettes that EldaTixTheme
 * looks up by id. The accent and status constants feed the palette entries. The background, card,
 * divider and text groups are read directly by the dark and light Material schemes.
 */
package com.eldatix.vpn.ui.theme

import androidx.compose.ui.graphics.Color

// --- Accent variants ---
val NeonBlue = Color(0xFF3B82F6)
/**
 * The "Dark" variants are passed as the light field of a palette, so they serve as the accent on
 * white backgrounds.
 */
val NeonBlueDark = Color(0xFF2563EB)
val NeonBlueLight = Color(0xFF60A5FA)

val Emerald = Color(0xFF10B981)
val EmeraldDark = Color(0xFF059669)

val NeonPurple = Color(0xFFA855F7)
val NeonPurpleDark = Color(0xFF7E22CE)

val NeonOrange = Color(0xFFF97316)
val NeonOrangeDark = Color(0xFFC2410C)

val NeonPink = Color(0xFFEC4899)
val NeonPinkDark = Color(0xFFBE185D)

val NeonCyan = Color(0xFF06B6D4)
val NeonCyanDark = Color(0xFF0E7490)

/**
 * Constructor order is id, label, dark, light, secondary. The first entry, blue, is the fallback
 * when a key matches no id, so it must stay first. Secondary is Emerald or NeonBlue, whichever
 * differs from the accent.
 */
val ACCENT_PALETTES = listOf(
    AccentPalette("blue",    "Синий",         NeonBlue,   NeonBlueDark,      Emerald),
    AccentPalette("purple",  "Фиолетовый",    NeonPurple, NeonPurpleDark,    Emerald),
    AccentPalette("emerald", "Изумрудный",    Emerald,    EmeraldDark,       NeonBlue),
    AccentPalette("orange",  "Оранжевый",     NeonOrange, NeonOrangeDark,    NeonBlue),
    AccentPalette("pink",    "Розовый",       NeonPink,   NeonPinkDark,      NeonBlue),
    AccentPalette("cyan",    "Голубой",       NeonCyan,   NeonCyanDark,      Emerald)
)

// --- тёмная тема ---
val DarkBg = Color(0xFF050608)
val DarkSurface = Color(0xFF0D0F14)
val DarkCard = Color(0xFF141821)
val DarkCardElevated = Color(0xFF1B2030)
/**
 * The leading byte below FF is alpha, so the border and divider are translucent white over the
 * card beneath them.
 */
val DarkCardBorder = Color(0x1AFFFFFF)
val DarkDivider = Color(0x12FFFFFF)

// --- светлая тема ---
val LightBg = Color(0xFFF5F6F8)
val LightSurface = Color(0xFFFFFFFF)
val LightCard = Color(0xFFFFFFFF)
val LightCardElevated = Color(0xFFFFFFFF)
val LightCardBorder = Color(0x0F000000)
val LightDivider = Color(0x14000000)

// --- текст ---
val TextOnDark = Color(0xFFF2F4F8)
val TextOnDarkSecondary = Color(0xCCFFFFFF)
val TextOnDarkTertiary = Color(0x99FFFFFF)

val TextOnLight = Color(0xFF0E1116)
val TextOnLightSecondary = Color(0xB3000000)
val TextOnLightTertiary = Color(0x80000000)

// Status colours: green / red / amber.
val statusConnected = Emerald
val statusDisconnected = Color(0xFFEF4444)
val statusConnecting = Color(0xFFF59E0B)

// aliases
val TextPrimary = TextOnDark
val TextSecondary = TextOnDarkSecondary
val TextTertiary = TextOnDarkTertiary
val TextDark = TextOnLight
val TextDarkSecondary = TextOnLightSecondary
