/*
 * Renders the expanded body of a key entry: a traffic line with an optional usage bar, an expiry
 * line, and a list of selectable servers. Every value comes from constructor fields and is
 * recomputed on each composition. A tapped server is reported upward through onSelectServer. The
 * highlighted row follows selectedServerId only, so the caller must pass the new id back for the
 * selection to show.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.eldatix.vpn.data.Server
import com.eldatix.vpn.i18n.Strings
import com.eldatix.vpn.ui.theme.statusDisconnected

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.ceil
import kotlin.ranges.coerceIn

/**
 * trafficTotal and trafficUsed are byte counts, as the divisions below show. expireAt is a Unix
 * time in seconds, and 0 means no expiry.
 */
internal class KeyItemVisibilityContent(
    private val scheme: ColorScheme,
    private val trafficTotal: Long,
    private val trafficUsed: Long,
    private val strings: Strings,
    private val expireAt: Long,
    private val servers: List<Server>,
    private val selectedServerId: String,
    private val onSelectServer: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Divider(
                Modifier.padding(bottom = 10.dp),
                color = scheme.outline.copy(alpha = 0.12f)
            )
            // Units are binary: 1073741824 is 2^30 bytes per GB and 1048576 is 2^20 bytes per MB.
            val totalGb = trafficTotal.toDouble() / 1073741824.0
            val usedGb = trafficUsed.toDouble() / 1073741824.0
            val totalMb = trafficTotal.toDouble() / 1048576.0
            val usedMb = trafficUsed.toDouble() / 1048576.0
            // The traffic section is hidden only when both counters are zero.
            if (trafficTotal > 0 || trafficUsed > 0) {
                // Both values switch to MB when a finite limit is under 1 GiB. A limit of 0
                // (unlimited) stays in GB. For example, a total of 536870912 bytes shows as "512".
                val isMb = trafficTotal in 1 until 1024L * 1024L * 1024L
                val unit = if (isMb) strings.unitMb else strings.unitGb
                val usedStr =
                    if (isMb) String.format("%.0f", usedMb) else {
                        // Small usage is printed as a plain "0" instead of "0.0". For example, 50
                        // MiB used gives usedGb of about 0.049, which shows as "0".
                        if (usedGb < 0.1) "0" else String.format("%.1f", usedGb)
                    }
                val totalStr = if (trafficTotal > 0) {
                    if (isMb) String.format("%.0f", totalMb) else String.format("%.1f", totalGb)
                } else "∞"
                // Clamping keeps the bar within its track when usage exceeds the limit. For
                // example, 12 GB used of 10 GB gives 1.
                val trafficPct = if (trafficTotal > 0) (trafficUsed.toFloat() / trafficTotal).coerceIn(0f, 1f) else 0f
                Text("📡 ${strings.labelTraffic}: $usedStr / $totalStr $unit", color = scheme.onSurface, style = MaterialTheme.typography.bodySmall)
                if (trafficTotal > 0) {
                    Spacer(Modifier.height(6.dp))
                    // The outer box is the faint track and the inner box fills trafficPct of its
                    // width. The fill turns to the disconnected colour above 90%.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(scheme.onSurface.copy(alpha = 0.10f))
                    ) {
                        Box(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(trafficPct)
                                .clip(RoundedCornerShape(3.dp))
                                .background(if (trafficPct > 0.9f) statusDisconnected else scheme.primary)
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            if (expireAt > 0) {
                // Seconds are converted to milliseconds for Date and the clock comparison. The
                // date is formatted in the default locale and time zone.
                val ms = expireAt * 1000L
                val expDate = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(ms))
                // Clamping at zero keeps a past expiry from producing negative days.
                val remainingMs = maxOf(0L, ms - System.currentTimeMillis())
                // Any partial day counts as a whole one. For example, 1.2 days left gives 2, and 1
                // ms left gives 1.
                val remainingDays = ceil(remainingMs.toDouble() / 86400000.0).toInt()
                val expired = remainingMs <= 0
                // expiredFmt takes only the date, while untilFmt takes the date followed by the
                // day count.
                val expText =
                    if (expired) "⚠️ " + String.format(strings.expiredFmt, expDate)
                    else "📅 " + String.format(strings.untilFmt, expDate, remainingDays)
                Text(
                    expText,
                    color = if (expired) statusDisconnected else scheme.onSurface,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Список серверов
            if (servers.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Divider(
                    Modifier.padding(bottom = 10.dp),
                    color = scheme.outline.copy(alpha = 0.12f)
                )
                Text(
                    strings.connections, color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                // Each server is drawn by ServerSubRow and matched to the selection by id. A click
                // passes that id upward without changing any local state.
                servers.forEach { server ->
                    val isSelected = server.id == selectedServerId
                    ServerSubRow(
                        server = server,
                        isSelected = isSelected,
                        onClick = { onSelectServer(server.id) }
                    )
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}
