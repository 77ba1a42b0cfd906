/*
 * Shows a radio button that is selected only when the current dark-mode value equals this option's
 * id, with no click handler of its own.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

internal class DarkModeRadio(private val darkMode: String, private val id: String) {
    @Composable
    operator fun invoke() {
        RadioButton(selected = darkMode == id, onClick = null)
    }
}
