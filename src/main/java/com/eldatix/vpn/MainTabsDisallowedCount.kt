/*
 * Counts the installed disallowed apps with countInstalledDisallowed, and falls back to the stored
 * prefs.disallowedApps size if that call throws any Exception.
 */
package com.eldatix.vpn

import android.content.Context

import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.ui.screens.countInstalledDisallowed

internal class MainTabsDisallowedCount(
  private val context: Context,
  private val prefs: PrefsManager,
) {
  suspend fun count(): Int =
    try { countInstalledDisallowed(context, prefs) } catch (e: Exception) { prefs.disallowedApps.size }
}
