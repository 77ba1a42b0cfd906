/*
 * Shows the installed apps with a switch each for the VPN bypass list, keeping the chosen package
 * names in prefs.disallowedApps. loadApps fills the list on an IO thread and runs again whenever
 * reload changes. A toggle updates the in-memory selection and writes the whole set to prefs at
 * once. Reset swaps prefs for the recommended set, reads it back and reloads, so the ordering
 * follows the new choice. countInstalledDisallowed lets other screens show how many saved packages
 * are still installed.
 */
package com.eldatix.vpn.ui.screens

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.i18n.LocalStrings
import com.eldatix.vpn.ui.components.BackScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Apps that bypass the VPN: the installed apps with a switch each, saved to prefs.disallowedApps
 * at once; search, counts, and a reset to the recommended list.
 */
@Composable
fun AppPickerScreen(prefs: PrefsManager, onBack: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val s = LocalStrings.current
    val context = LocalContext.current
    // Null means loading. An empty list means that no app other than this one qualified.
    var apps by remember { mutableStateOf<List<AppEntry>?>(null) }
    // Read from prefs only on first composition. After that, selected is the source of truth, and
    // each toggle copies it back to prefs.
    var selected by remember { mutableStateOf(prefs.disallowedApps) }
    var query by remember { mutableStateOf("") }
    var showReset by remember { mutableStateOf(false) }
    // Only reset increments this, to restart the loading effect. Toggles do not reload the list,
    // so the chosen-first order stays as loaded until the screen reopens or is reset.
    var reload by remember { mutableIntStateOf(0) }

    // Keyed on reload, this runs on first composition and after each reset. Setting apps to null
    // first brings the spinner back during a reload. selected is read at launch, so sorting uses
    // the selection of that moment.
    LaunchedEffect(reload) {
        apps = null
        apps = loadApps(context, selected)
    }

    BackScreen(s.setBypassApp, onBack, actions = { TextButton(onClick = { showReset = true }) { Text(s.reset) } }) {
        Text(s.splitHint, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(s.splitSearch) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
        )
        val list = apps
        if (list != null) {
            Spacer(Modifier.height(8.dp))
            // Counts only chosen apps present in the loaded list, so saved packages that are not
            // installed are left out. For example, 5 saved names with 2 uninstalled show as 3 of
            // the loaded total.
            Text(
                String.format(s.splitSelectedFmt, list.count { it.packageName in selected }, list.size),
                style = MaterialTheme.typography.labelMedium,
                color = scheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Matches the trimmed query against label and package name, ignoring case. A blank query
        // shows everything, and the result is null while loading.
        val shown = list?.filter {
            query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) || it.packageName.contains(query.trim(), ignoreCase = true)
        }
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text(s.splitWait, color = scheme.onSurfaceVariant)
                }
            }
            // An empty list and an empty search result get different texts. shown cannot be null
            // here, because list is not null on this branch.
            list.isEmpty() || shown.isNullOrEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (list.isEmpty()) s.splitEmpty else s.splitNoMatches, color = scheme.onSurfaceVariant)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // Package names key the rows, so each row keeps its identity while filtering
                // changes the list.
                items(shown, key = { it.packageName }) { app ->
                    val checked = app.packageName in selected
                    // checked is captured at composition. The row recomposes after selected
                    // changes, so the next tap sees the fresh value.
                    val toggle = {
                        selected = if (checked) selected - app.packageName else selected + app.packageName
                        prefs.disallowedApps = selected
                    }
                    AppRow(app, checked, toggle)
                }
            }
        }
    }

    // Confirming resets prefs, takes the recommended set back as the selection and increments
    // reload, so the list is rebuilt and sorted by the new set.
    if (showReset) {
        AlertDialog(
            onDismissRequest = { showReset = false },
            title = { Text(s.splitResetTitle) },
            text = { Text(s.splitResetBody) },
            confirmButton = {
                TextButton(onClick = {
                    showReset = false
                    prefs.resetDisallowedApps()
                    selected = prefs.disallowedApps
                    reload++
                }) { Text(s.reset) }
            },
            dismissButton = { TextButton(onClick = { showReset = false }) { Text(s.cancel) } },
            shape = RoundedCornerShape(24.dp),
        )
    }
}

/**
 * Draws one app row. Tapping the row and flipping the switch both call onToggle, so either one
 * flips the same state.
 */
@Composable
private fun AppRow(app: AppEntry, checked: Boolean, onToggle: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onToggle)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val icon = app.icon
        // An app whose icon failed to load gets a placeholder tile styled like IconTile.
        if (icon != null) {
            Image(icon, contentDescription = null, modifier = Modifier.size(36.dp))
        } else {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(scheme.primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Android, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(20.dp))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(app.label, style = MaterialTheme.typography.bodyLarge, color = scheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(app.packageName, style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}

/**
 * The installed apps except this one, off the main thread: user apps, launchable system apps and
 * any already chosen; chosen first, then by label.
 */
private suspend fun loadApps(context: Context, selected: Set<String>): List<AppEntry> = withContext(Dispatchers.IO) {
    val pm = context.packageManager
    // Sorting puts false before true, so apps in selected come first, and each group is then
    // ordered by lowercase label.
    pm.getInstalledApplications(0)
        .filter { it.packageName != context.packageName }
        .mapNotNull { info ->
            val isSystem = info.flags and ApplicationInfo.FLAG_SYSTEM != 0
            // A system app is kept only when it has a launcher entry or is already chosen, so a
            // chosen system app without one can still be switched off.
            if (isSystem && info.packageName !in selected && pm.getLaunchIntentForPackage(info.packageName) == null) return@mapNotNull null
            // Each icon is drawn once into a 96 by 96 bitmap. A failure leaves it null, and the
            // row then shows the placeholder.
            val icon = try { info.loadIcon(pm).toBitmap(96, 96).asImageBitmap() } catch (e: Exception) { null }
            AppEntry(info.packageName, info.loadLabel(pm).toString(), icon, isSystem)
        }
        .sortedWith(compareBy({ it.packageName !in selected }, { it.label.lowercase() }))
}

/** How many of the packages in prefs.disallowedApps are installed on this device. */
suspend fun countInstalledDisallowed(context: Context, prefs: PrefsManager): Int = withContext(Dispatchers.IO) {
    val pm = context.packageManager
    // Each saved package is checked with getPackageInfo, and NameNotFoundException counts as not
    // installed. The result ranges from 0 to the size of the saved set.
    prefs.disallowedApps.count { pkg ->
        try {
            pm.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
