/*
 * No-argument action that passes the language dialog state and true to setShowLanguageDialog.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenLanguageDialog(
    private val showLanguageDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setShowLanguageDialog(showLanguageDialog, true)
}
