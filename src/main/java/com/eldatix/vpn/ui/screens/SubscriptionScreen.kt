package com.eldatix.vpn.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.data.Server
import com.eldatix.vpn.data.VlessKey
import com.eldatix.vpn.i18n.LocalStrings
import com.eldatix.vpn.i18n.Strings
import com.eldatix.vpn.ui.KeyRow
import com.eldatix.vpn.ui.theme.statusConnected
import com.eldatix.vpn.ui.theme.statusConnecting
import com.eldatix.vpn.ui.theme.statusDisconnected
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The keys tab: header with the add button and the site / bot actions, the saved keys (the active
 * subscription expands to its traffic, expiry and servers), the automatic server switch, and the
 * add dialog for a vless:// key or a subscription URL.
 */
@Composable
fun SubscriptionScreen(
    paidKeys: List<KeyRow>,
    activeKeyId: String?,
    subscriptionTitle: String?,
    subTrafficUsed: Long,
    subTrafficTotal: Long,
    subExpireAt: Long,
    subscriptionUrl: String?,
    deviceId: String,
    servers: List<Server>,
    selectedServerId: String?,
    onSelect: (String) -> Unit,
    onDelete: (String) -> Unit,
    onSaveKey: (String) -> Boolean,
    onSaveSubscription: suspend (String) -> String?,
    onSelectServer: (String) -> Unit,
    autoSelect: Boolean = true,
    onAutoSelect: (Boolean) -> Unit = {},
) {
    val s = LocalStrings.current
    val context = LocalContext.current
    val showAdd = remember { mutableStateOf(false) }
    // Outlives the dialog, so closing it does not cancel a subscription that is being saved.
    val scope = rememberCoroutineScope()

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
    ) {
        val header = KeysScreenHeaderItem(paidKeys, s, showAdd, context)
        item(key = "header") { header(this) }
        val keyItem = KeysItemContent(
            paidKeys, activeKeyId, subscriptionTitle, subTrafficUsed, subTrafficTotal, subExpireAt,
            servers, selectedServerId, onSelectServer, onSelect, onDelete, s,
        )
        items(
            paidKeys.size,
            key = KeysItemsKey(KeyRowIdSelector, paidKeys),
            contentType = KeysItemsContentType(KeysItemsDefaultKey, paidKeys),
        ) { keyItem(this, it) }
        if (servers.isNotEmpty()) {
            item(key = "auto") { AutoSelectRow(servers, autoSelect, onAutoSelect, s) }
        }
    }

    if (showAdd.value) AddKeyDialog(s, scope, onSaveKey, onSaveSubscription) { showAdd.value = false }
}

/**
 * One saved key: name, host or subscription label, ping, delete; a tap makes it active. The active
 * subscription (a key without a host) expands to KeyItemVisibilityContent.
 */
@Composable
internal fun KeyItem(
    keyRow: KeyRow,
    isActive: Boolean,
    displayName: String,
    usedBytes: Long,
    totalBytes: Long,
    expireAt: Long,
    servers: List<Server>,
    selectedServerId: String?,
    onSelectServer: (String) -> Unit,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val s = LocalStrings.current
    val key = keyRow.key
    val isSub = key.server.isBlank()
    Surface(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).clickable(onClick = onSelect),
        shape = RoundedCornerShape(20.dp),
        color = scheme.surfaceVariant,
        border = if (isActive) BorderStroke(1.5.dp, scheme.primary) else BorderStroke(1.dp, scheme.outline),
        tonalElevation = 3.dp,
    ) {
        Column {
            Row(
                Modifier.padding(start = 14.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isActive) scheme.primary.copy(alpha = 0.15f) else scheme.onSurface.copy(alpha = 0.06f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (isSub) Icons.Default.Dns else Icons.Default.VpnKey,
                        contentDescription = null,
                        tint = if (isActive) scheme.primary else scheme.onSurfaceVariant,
                        modifier = Modifier.size(20.dp),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        if (isSub) s.labelSub else "${key.server}:${key.port}",
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Only a key with a host is pinged.
                if (!isSub) {
                    Spacer(Modifier.width(8.dp))
                    PingLabel(if (keyRow.reachable) keyRow.pingMs?.toLong() else null, !keyRow.reachable, s)
                }
                if (isActive) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Default.CheckCircle, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(20.dp))
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.DeleteOutline, contentDescription = s.delete, tint = scheme.onSurfaceVariant)
                }
            }
            AnimatedVisibility(visible = isActive && isSub) {
                KeyItemVisibilityContent(scheme, totalBytes, usedBytes, s, expireAt, servers, selectedServerId ?: "", onSelectServer)(this)
            }
        }
    }
}

/** One server of the active subscription: flag, name, country, ping and a mark when selected. */
@Composable
internal fun ServerSubRow(server: Server, isSelected: Boolean, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val s = LocalStrings.current
    val flag = flagEmoji(server.countryCode)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) scheme.primary.copy(alpha = 0.12f) else scheme.onSurface.copy(alpha = 0.04f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(flag, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                server.name.removePrefix(flag).trim().ifBlank { server.host },
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (server.countryName.isNotBlank()) {
                Text(server.countryName, style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant, maxLines = 1)
            }
        }
        // Long.MAX_VALUE marks a server that did not answer.
        PingLabel(server.pingMs?.takeIf { it != Long.MAX_VALUE }, server.pingMs == Long.MAX_VALUE, s)
        if (isSelected) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Default.Check, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(18.dp))
        }
    }
}

/** The two shortcuts under the keys header (and on the profile): the website and the bot. */
@Composable
internal fun SubActionRow(onSite: () -> Unit, onBot: () -> Unit) {
    val s = LocalStrings.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        FilledTonalButton(onClick = onSite, modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
            Icon(Icons.Default.Public, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(s.tabSite, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        FilledTonalButton(onClick = onBot, modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(s.tabBot, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Automatic server choice: on, the fastest server (shown with its ping) is used; off, the one picked
 * in the list.
 */
@Composable
private fun AutoSelectRow(servers: List<Server>, autoSelect: Boolean, onAutoSelect: (Boolean) -> Unit, s: Strings) {
    val scheme = MaterialTheme.colorScheme
    val fastest = servers.filter { it.pingMs != null && it.pingMs != Long.MAX_VALUE }.minByOrNull { it.pingMs!! }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
        shape = RoundedCornerShape(20.dp),
        color = scheme.surfaceVariant,
        tonalElevation = 3.dp,
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Bolt, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
            Text(
                fastest?.let { "${flagEmoji(it.countryCode)} ${it.name.removePrefix(flagEmoji(it.countryCode)).trim()}" } ?: "…",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            fastest?.let { PingLabel(it.pingMs, false, s) }
            Spacer(Modifier.width(8.dp))
            Switch(checked = autoSelect, onCheckedChange = onAutoSelect)
        }
    }
}

/** Ping readout: green < 80 ms, amber < 250 ms, red otherwise; "no connection" when unreachable. */
@Composable
private fun PingLabel(pingMs: Long?, unreachable: Boolean, s: Strings) {
    val (text, color) = when {
        unreachable -> s.linkNoConn to statusDisconnected
        pingMs == null -> return
        pingMs < 80 -> "$pingMs ${s.unitMs}" to statusConnected
        pingMs < 250 -> "$pingMs ${s.unitMs}" to statusConnecting
        else -> "$pingMs ${s.unitMs}" to statusDisconnected
    }
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(text, style = MaterialTheme.typography.labelSmall, color = color, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Regional-indicator flag of a two-letter country code; a globe for anything else. */
private fun flagEmoji(code: String): String {
    val c = code.uppercase()
    if (c.length != 2 || !c.all { it in 'A'..'Z' }) return "🌐"
    return c.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}

/**
 * Paste a vless:// key (saved through onSaveKey) or a subscription URL (saved through the suspend
 * onSaveSubscription, launched in [scope]); an error text keeps the dialog open.
 */
@Composable
private fun AddKeyDialog(
    s: Strings,
    scope: CoroutineScope,
    onSaveKey: (String) -> Boolean,
    onSaveSubscription: suspend (String) -> String?,
    onDismiss: () -> Unit,
) {
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        icon = { AddKeyIcon(s)() },
        title = { Text(s.addKeyTitle) },
        text = {
            Column {
                Text(s.addSubHint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; error = null },
                    placeholder = { Text(s.addSubPh) },
                    isError = error != null,
                    enabled = !busy,
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall, color = statusDisconnected)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = text.isNotBlank() && !busy,
                onClick = {
                    val input = text.trim()
                    if (input.startsWith("vless://", ignoreCase = true)) {
                        if (onSaveKey(input)) onDismiss()
                        else error = VlessKey.parse(input)?.let { if (it.isRealityReady) String.format(s.maxKeysErrorFmt, PrefsManager.MAX_KEYS) else s.errKeyNoReality } ?: s.errKeyInvalid
                    } else {
                        busy = true
                        scope.launch {
                            val err = try {
                                onSaveSubscription(input)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                e.message ?: s.statusError
                            }
                            busy = false
                            if (err == null) onDismiss() else error = err
                        }
                    }
                },
            ) { Text(if (busy) s.loading else s.save) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text(s.cancel) } },
        shape = RoundedCornerShape(24.dp),
    )
}
