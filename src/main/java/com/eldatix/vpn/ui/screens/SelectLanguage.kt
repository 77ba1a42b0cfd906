/*
 * Click action for one language: it first reports the language's code through onLanguageChange,
 * then passes the dialog state and false to setShowLanguageDialog.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.runtime.MutableState

import com.eldatix.vpn.i18n.AppLanguage

internal class SelectLanguage(
    private val onLanguageChange: (String) -> Unit,
    private val lang: AppLanguage,
    private val showLanguageDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onLanguageChange(lang.code)
        setShowLanguageDialog(showLanguageDialog, false)
    }
}
