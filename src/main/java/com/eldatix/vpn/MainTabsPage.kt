/*
 * Maps a pager page index to a screen. Each screen is fed from one VpnUiState snapshot, and user
 * actions go to VpnViewModel or to callbacks passed into the constructor. Settings values and
 * their change handlers pass through unchanged. The VPN screen's keys action reuses the shared
 * pagerState and scope to animate the pager.
 */
package com.eldatix.vpn

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.eldatix.vpn.ui.VpnUiState
import com.eldatix.vpn.ui.VpnViewModel
import com.eldatix.vpn.ui.screens.ProfileScreen
import com.eldatix.vpn.ui.screens.SettingsScreen
import com.eldatix.vpn.ui.screens.SubscriptionScreen
import com.eldatix.vpn.ui.screens.VpnScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state value is fixed when the object is built. disallowedCount stays a State and is read
 * only when the Settings page composes.
 */
internal class MainTabsPage(
  private val state: VpnUiState,
  private val vm: VpnViewModel,
  private val currentDarkMode: String,
  private val onDarkModeChange: (String) -> Unit,
  private val currentAccent: String,
  private  val onAccentChange: (String) -> Unit,
  private val currentLanguage: String,
  private val onLanguageChange: (String) -> Unit,
  private val onShowLogs: () -> Unit,
  private val onShowApps: () -> Unit,
  private val onRequestVpnPermission: (() -> Unit) -> Unit,
  private val scope: CoroutineScope,
  private val pagerState: PagerState,
  private val disallowedCount: State<Int>,
) {

  /**
   * This is declared on PagerScope so a pager's page content lambda can call it, and page is the
   * index that lambda supplies.
   */
  @Composable
  fun PagerScope.Page(page: Int) {
    // Page indices are positions in TABS, since MainTabsTabSelected scrolls to TABS.indexOf(tab).
    // The literals 2 and 3 must stay in step with that list. An index with no branch composes
    // nothing.
    when (page) {
      // The toggle goes to onRequestVpnPermission as a callback, so vm.toggleVpn runs only if that
      // caller invokes it. Subscription navigation scrolls to TAB_KEYS, the SubscriptionScreen
      // branch.
      TAB_VPN -> VpnScreen(
        state = state,
        onToggle = { onRequestVpnPermission { vm.toggleVpn() } },
        onOpenKeys = { scope.launch { pagerState.animateScrollToPage(TAB_KEYS) } },
        onRetryProvision = { vm.retryFreeProvision() },
        onUseFree = { vm.useFreeKey() },
      )
      // A free active key hides the subscription URL and its server list.
      TAB_KEYS -> SubscriptionScreen(
        paidKeys = state.paidKeys,
        activeKeyId = state.activeKeyId,
        subscriptionTitle = state.subscriptionTitle,
        subTrafficUsed = state.subscriptionTrafficUsed,
        subTrafficTotal = state.subscriptionTrafficTotal,
        subExpireAt = state.subscriptionExpireAt,
        subscriptionUrl = if (state.activeKey?.key?.isFree == true) null else state.subscriptionUrl,
        deviceId = vm.getDeviceId(),
        servers = if (state.activeKey?.key?.isFree == true) emptyList() else state.servers,
        selectedServerId = state.selectedServerId,
        onSelect = { vm.selectKey(it) },
        onDelete = { vm.removeKey(it) },
        onSaveKey = { vm.saveKey(it) },
        onSaveSubscription = { vm.saveSubscription(it) },
        onSelectServer = { vm.selectServer(it) },
        autoSelect = state.autoSelectServer,
        onAutoSelect = { vm.setAutoSelectServer(it) },
      )
      // Profile shows the same vm.getDeviceId() that the subscription page receives.
      2 -> ProfileScreen(
        deviceId = vm.getDeviceId(),
        hasKey = state.hasKey,
        keyRemark = state.keyRemark,
        isFreeKey = state.activeKeyIsFree,
        keyServer = state.keyServer,
        subscriptionTitle = state.subscriptionTitle,
      )
      // Reading disallowedCount.value here subscribes this composition, so a new count updates
      // Settings without building a new MainTabsPage.
      3 -> SettingsScreen(
        currentDarkMode = currentDarkMode,
        onDarkModeChange = onDarkModeChange,
        currentAccent = currentAccent,
        onAccentChange = onAccentChange,
        currentLanguage = currentLanguage,
        onLanguageChange = onLanguageChange,
        onShowLogs = onShowLogs,
        disallowedCount = disallowedCount.value,
        onShowApps = onShowApps,
      )
    }
  }
}
