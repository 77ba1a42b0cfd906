package com.eldatix.vpn.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Visible only in this file; icon may be null, so entries can lack a bitmap.
 */
internal data class AppEntry(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
    val isSystem: Boolean,
)
