/*
 * Renders the main tabs destination. The UI state, preferences, view model, appearance and
 * language settings and their change callbacks pass straight through to MainTabs. This class adds
 * only navigation: the logs and apps callbacks push the routes "logs" and "apps" onto the
 * NavHostController.
 */
package com.eldatix.vpn

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.ui.VpnUiState
import com.eldatix.vpn.ui.VpnViewModel

internal class MainTabsContent(
	private val vm: VpnViewModel,
	private val state: State<VpnUiState>,
	private val prefs: PrefsManager,
	private val currentDarkMode: String,
	private val currentAccent: String,
	private val currentLanguage: String,
	private val onDarkModeChange: (String) -> Unit,
	private val onAccentChange: (String) -> Unit,
	private val onLanguageChange: (String) -> Unit,
	private val onRequestVpnPermission: (() -> Unit) -> Unit,
	private val navController: NavHostController,
) {
	@Composable
	operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		MainTabs(
			state = state.value,
			prefs = prefs,
			vm = vm,
			currentDarkMode = currentDarkMode,
			currentAccent = currentAccent,
			currentLanguage = currentLanguage,
			onDarkModeChange = onDarkModeChange,
			onAccentChange = onAccentChange,
			onLanguageChange = onLanguageChange,
			onRequestVpnPermission = onRequestVpnPermission,
			onShowLogs = { navController.navigate("logs") },
			onShowApps = { navController.navigate("apps") },
		)
	}
}
