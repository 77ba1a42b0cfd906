/*
 * No-argument action that passes the accent dialog state and true to setShowAccentDialog.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenAccentDialog(private val showAccentDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setShowAccentDialog(showAccentDialog, true)
}
