/*
 * Renders the flag text of the AppLanguage it was built with, using the theme's titleLarge style,
 * with no click handling or other state.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.eldatix.vpn.i18n.AppLanguage

internal class LanguageFlag(private val lang: AppLanguage) {
    @Composable
    operator fun invoke() {
        Text(text = lang.flag, style = MaterialTheme.typography.titleLarge)
    }
}
