package com.eldatix.vpn.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/**
 * An installed app in the bypass-apps list; icon may be null, so entries can lack a bitmap.
 */
internal data class AppEntry(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
    val isSystem: Boolean,
)
