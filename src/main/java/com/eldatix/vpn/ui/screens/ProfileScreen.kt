package com.eldatix.vpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldatix.vpn.api.SsoClient
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.i18n.LocalStrings
import com.eldatix.vpn.i18n.stringsFor
import com.eldatix.vpn.ui.components.IconTile
import com.eldatix.vpn.ui.components.TabPage
import com.eldatix.vpn.ui.theme.statusConnected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Profile tab: the device ID (copyable), the active key and subscription, site and bot. */
@Composable
fun ProfileScreen(
    deviceId: String,
    hasKey: Boolean,
    keyRemark: String?,
    isFreeKey: Boolean,
    keyServer: String?,
    subscriptionTitle: String?,
) {
    val scheme = MaterialTheme.colorScheme
    val s = LocalStrings.current
    val context = LocalContext.current
    TabPage(s.profTitle) {
        ProfileCard(Icons.Default.Fingerprint) {
            Column(Modifier.weight(1f)) {
                Text(s.profYourId, style = MaterialTheme.typography.labelMedium, color = scheme.onSurfaceVariant)
                Text(deviceId, style = MaterialTheme.typography.titleSmall, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                    ?.setPrimaryClip(ClipData.newPlainText(s.profYourId, deviceId))
                Toast.makeText(context, s.profCopied, Toast.LENGTH_SHORT).show()
            }) {
                Icon(Icons.Default.ContentCopy, contentDescription = s.copy, tint = scheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(10.dp))
        ProfileCard(if (isFreeKey) Icons.Default.Whatshot else Icons.Default.VpnKey) {
            Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
                Text(
                    if (hasKey) s.profActive else s.profNone,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (hasKey) statusConnected else scheme.onSurfaceVariant,
                )
                if (hasKey) {
                    // A key without a host is a subscription: its title names it.
                    val isSub = keyServer.isNullOrBlank()
                    val name = when {
                        isFreeKey -> s.freeActive
                        isSub -> subscriptionTitle?.ifBlank { null } ?: keyRemark?.ifBlank { null } ?: s.labelSub
                        else -> keyRemark?.ifBlank { null } ?: s.labelKey
                    }
                    Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        if (isSub) s.labelSub else keyServer.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SubActionRow(remember(context) { OpenSiteAction(context) }, remember(context) { OpenBotAction(context) })
        Spacer(Modifier.height(24.dp))
    }
}

/** A rounded card row with a tinted icon tile, like the cards of VpnScreen. */
@Composable
private fun ProfileCard(icon: ImageVector, content: @Composable RowScope.() -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = scheme.surfaceVariant, tonalElevation = 3.dp) {
        Row(Modifier.padding(start = 18.dp, end = 6.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconTile(icon)
            Spacer(Modifier.width(14.dp))
            content()
        }
    }
}

/** Opens [url] in a browser or the app that handles it; a missing handler is only logged. */
fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Log.w("ProfileScreen", "Cannot open $url", e)
    }
}

/**
 * Opens the Telegram bot signed in: asks SsoClient for a magic link bound to the active key and
 * the device; when none comes back it opens nothing and says the server can't be reached.
 */
fun openBot(context: Context) {
    val app = context.applicationContext
    val prefs = PrefsManager(app)
    val subscriptionUrl = prefs.activeKeyUrl ?: ""
    val deviceId = prefs.deviceId
    CoroutineScope(Dispatchers.Main).launch {
        val link = try {
            SsoClient.requestMagicLink(subscriptionUrl = subscriptionUrl, deviceId = deviceId).magicLink
        } catch (e: Exception) {
            null
        }
        if (link.isNullOrBlank()) Toast.makeText(app, stringsFor(prefs.language).subServer, Toast.LENGTH_SHORT).show()
        else openUrl(app, link)
    }
}
