/*
 * Callback that sets the shared showAdd state to true, so composables reading that state
 * recompose.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowAddOnClick(
    private val showAdd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAdd.value = true
    }
}
