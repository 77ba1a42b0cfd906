/*
 * Draws the plus icon and uses the localized add-key title as its accessibility content
 * description, so screen readers announce it.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.eldatix.vpn.i18n.Strings

internal class AddKeyIcon(
    private val strings: Strings
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Add, contentDescription = strings.addKeyTitle)
    }
}
