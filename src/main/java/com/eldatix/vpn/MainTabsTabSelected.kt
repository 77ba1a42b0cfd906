/*
 * Turns a bottom-tab tap into an animated pager scroll to that tab's index in TABS. It ignores
 * tabs missing from TABS and the tab already showing.
 */
package com.eldatix.vpn

import androidx.compose.foundation.pager.PagerState

import com.eldatix.vpn.ui.components.BottomTab

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MainTabsTabSelected(
  private val pagerState: PagerState,
  private val scope: CoroutineScope,
) : (BottomTab) -> Unit {
  override fun invoke(tab: BottomTab) {
    val target = TABS.indexOf(tab)
    if (target < 0 || target == pagerState.currentPage) return
    scope.launch { pagerState.animateScrollToPage(target) }
  }
}
