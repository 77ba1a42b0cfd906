/*
 * Wraps an update lookup as a no-argument callback and hands any update it finds to setUpdate on
 * the shared Compose state.
 */
package com.eldatix.vpn

import androidx.compose.runtime.MutableState
import com.eldatix.vpn.update.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches a background update check. */
private class CheckForUpdate(
	private val scope: CoroutineScope,
	private val updateState: MutableState<UpdateChecker.Update?>,
) : () -> Unit {
	override fun invoke() {
		scope.launch {
			// A null result leaves the existing state untouched instead of clearing it.
			UpdateChecker.check()?.let { updateState.setUpdate(it) }
		}
	}
}
