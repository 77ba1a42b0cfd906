/*
 * Draws the bottom navigation bar on a rounded surface and reports taps as route strings. A tab is
 * highlighted when its route equals selectedRoute. The caller owns the current route and must pass
 * the tapped route back for the highlight to move. Labels are looked up from LocalStrings on each
 * recomposition, so a language change relabels the tabs right away.
 */
package com.eldatix.vpn.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldatix.vpn.i18n.LocalStrings

/**
 * Bottom bar of the four main tabs (icon + label). A tab's label comes from the current Strings by
 * its route ("vpn", "keys", "profile", "settings"); any other route keeps tab.label.
 */
@Composable
fun PremiumBottomBar(
    tabs: List<BottomTab>,
    selectedRoute: String,
    onSelectedRoute: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    val scheme = MaterialTheme.colorScheme
    // Only the top corners are rounded. The surface fills whatever width the caller's modifier
    // allows.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = scheme.surfaceVariant,
        tonalElevation = 3.dp,
    ) {
        // The caller pads for the system navigation bar, so the bar adds no insets of its own.
        NavigationBar(
            modifier = Modifier.padding(horizontal = 8.dp),
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0),
        ) {
            // Tabs are shown in list order. If two tabs share a route, both are shown as selected
            // together.
            tabs.forEach { tab ->
                val label = when (tab.route) {
                    "vpn" -> s.tabVpn
                    "keys" -> s.tabSub
                    "profile" -> s.tabProf
                    "settings" -> s.tabSet
                    else -> tab.label
                }
                // Icons carry no content description because the label beside them names the tab.
                // Labels are cut to one line so that long translations stay in their slot.
                NavigationBarItem(
                    selected = tab.route == selectedRoute,
                    onClick = { onSelectedRoute(tab.route) },
                    icon = { Icon(tab.icon, contentDescription = null) },
                    label = { Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = scheme.primary,
                        selectedTextColor = scheme.primary,
                        indicatorColor = scheme.primary.copy(alpha = 0.15f),
                        unselectedIconColor = scheme.onSurfaceVariant,
                        unselectedTextColor = scheme.onSurfaceVariant,
                    ),
                )
            }
        }
    }
}
