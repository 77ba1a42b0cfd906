/*
 * No-argument action that passes the theme dialog state and true to setShowThemeDialog.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenThemeDialog(private val showThemeDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setShowThemeDialog(showThemeDialog, true)
}
