/*
 * Renders the logs navigation destination. The current VpnUiState feeds LogScreen, the screen's
 * clear, report and status-consume events go to the view model, and back pops the navigation
 * stack.
 */
package com.eldatix.vpn

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldatix.vpn.ui.VpnUiState
import com.eldatix.vpn.ui.VpnViewModel
import com.eldatix.vpn.ui.screens.LogScreen

internal class LogsContent(
	private val vm: VpnViewModel,
	private val state: State<VpnUiState>,
	private val navController: NavHostController,
) {
	@Composable
	operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		// state.value is read during composition, so any change to the State recomposes the screen
		// with fresh logs and issue status.
		LogScreen(
			logs = state.value.logs,
			onClearLogs = vm::clearLogs,
			onBack = { navController.popBackStack() },
			reporting = state.value.reportingIssue,
			issueStatus = state.value.issueStatus,
			onReport = vm::reportIssue,
			onConsumeStatus = vm::consumeIssueStatus,
		)
	}
}
