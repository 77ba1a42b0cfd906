/*
 * Renders the app-picker navigation destination: AppPickerScreen gets the shared preferences, and
 * its back action pops the navigation back stack.
 */
package com.eldatix.vpn

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.ui.screens.AppPickerScreen

internal class AppPickerContent(
	private val prefs: PrefsManager,
	private val navController: NavHostController,
) {
	/**
	 * The AnimatedContentScope receiver and NavBackStackEntry parameter match a navigation
	 * destination's content lambda.
	 */
	@Composable
	operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		AppPickerScreen(prefs = prefs, onBack = { navController.popBackStack() })
	}
}
