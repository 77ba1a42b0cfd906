package com.eldatix.vpn

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldatix.vpn.ui.VpnUiState
import com.eldatix.vpn.ui.VpnViewModel
import com.eldatix.vpn.ui.screens.LogScreen

private class LogsContent(
	private val vm: VpnViewModel,
	private val state: State<VpnUiState>,
	private val navController: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
	@Composable
	override fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		// Only the logs list from the UI state is passed. Back pops this entry off the navigation
		// stack.
		LogScreen(
			logs = state.value.logs,
			onClearLogs = vm::clearLogs,
			onBack = { navController.popBackStack() },
		)
	}
}
