/*
 * Click action for one dark-mode option: it reports this option's id through onDarkModeChange,
 * then passes false to setShowThemeDialog.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectDarkMode(
    private val onDarkModeChange: (String) -> Unit,
    private val id: String,
    private val showThemeDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onDarkModeChange(id)
        setShowThemeDialog(showThemeDialog, false)
    }
}
