/*
 * A no-argument callback that passes null to setUpdate on the shared update state.
 */
package com.eldatix.vpn

import androidx.compose.runtime.MutableState
import com.eldatix.vpn.update.UpdateChecker

internal class ClearUpdate(
	private val updateState: MutableState<UpdateChecker.Update?>,
) : () -> Unit {
	override fun invoke() = updateState.setUpdate(null)
}
