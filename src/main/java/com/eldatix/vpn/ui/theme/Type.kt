/*
 * Builds the Material 3 type scale for the app theme. Every style uses the platform sans-serif
 * family, and sizes step down from 44sp display text to 11sp labels. Large styles get negative
 * letter spacing to tighten them, and label styles get positive spacing to open them up. Any role
 * not passed to the Typography constructor keeps the library default.
 */
package com.eldatix.vpn.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Uses the system sans-serif face, so no font resources are bundled and glyphs depend on the
 * device.
 */
private val Sans = FontFamily.SansSerif

/**
 * Em spacing scales with font size: displayLarge at -0.04em over 44sp gives about -1.76sp per
 * character, and labelSmall at 0.05em over 11sp gives 0.55sp. headlineSmall and titleLarge are
 * identical. displaySmall is not set here, so it falls back to the default.
 */
val AppTypography = Typography(
    displayLarge = TextStyle(fontWeight = FontWeight.Black, fontSize = 44.sp, fontFamily = Sans, letterSpacing = (-0.04).em, lineHeight = 48.sp),
    displayMedium = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 36.sp, fontFamily = Sans, letterSpacing = (-0.03).em, lineHeight = 40.sp),
    headlineLarge = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 30.sp, fontFamily = Sans, letterSpacing = (-0.025).em, lineHeight = 36.sp),
    headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp, fontFamily = Sans, letterSpacing = (-0.02).em, lineHeight = 30.sp),
    headlineSmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 20.sp, fontFamily = Sans, letterSpacing = (-0.01).em, lineHeight = 26.sp),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 20.sp, fontFamily = Sans, letterSpacing = (-0.01).em, lineHeight = 26.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, fontFamily = Sans, lineHeight = 22.sp),
    titleSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 14.sp, fontFamily = Sans, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp, fontFamily = Sans, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp, fontFamily = Sans, lineHeight = 20.sp),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 12.sp, fontFamily = Sans, lineHeight = 16.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, fontFamily = Sans, letterSpacing = 0.02.em, lineHeight = 18.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 12.sp, fontFamily = Sans, letterSpacing = 0.03.em, lineHeight = 16.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.Medium, fontSize = 11.sp, fontFamily = Sans, letterSpacing = 0.05.em, lineHeight = 14.sp),
)
