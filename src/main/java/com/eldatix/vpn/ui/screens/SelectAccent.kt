/*
 * Click action for one accent palette: it first reports the palette's id through onAccentChange,
 * then passes the dialog state and false to setShowAccentDialog.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.runtime.MutableState

import com.eldatix.vpn.ui.theme.AccentPalette

internal class SelectAccent(
    private val onAccentChange: (String) -> Unit,
    private val palette: AccentPalette,
    private val showAccentDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onAccentChange(palette.id)
        setShowAccentDialog(showAccentDialog, false)
    }
}
