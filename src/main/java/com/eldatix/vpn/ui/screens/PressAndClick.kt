package com.eldatix.vpn.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PressAndClick(private val onClick: () -> Unit, private val pressed: MutableState<Boolean>) :
    suspend (PressGestureScope, Offset) -> Unit {
    override suspend operator fun invoke(pressGestureScope: PressGestureScope, offset: Offset) {
        // pressed stays true from touch-down until release or cancel, and is reset before onClick
        // runs.
        setConnectButtonPressed(pressed, true)
        val released = pressGestureScope.tryAwaitRelease()
        setConnectButtonPressed(pressed, false)
        // Only a completed press counts as a click; a cancelled gesture does not.
        if (released) onClick()
    }
}
