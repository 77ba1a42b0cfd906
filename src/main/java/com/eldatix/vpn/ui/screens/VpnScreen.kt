/*
 * Builds the main connection screen from a single VpnUiState snapshot; its only local state is
 * animation values plus the connect button's pressed flag. VpnScreen stacks a top column (logo,
 * ConnectButton, StatusBlock) over a bottom column of cards (FreeAccessCard, ActiveKeyCard). It
 * passes the state and the caller's callbacks down, and taps come back out through those
 * callbacks. Each status, button and card colour is chosen by a `when` over the status and key
 * fields, and most are eased by animateColorAsState. Two plain helpers turn byte counts and an
 * epoch-seconds expiry into short captions.
 */
package com.eldatix.vpn.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldatix.vpn.R
import com.eldatix.vpn.i18n.LocalStrings
import com.eldatix.vpn.i18n.Strings
import com.eldatix.vpn.ui.KeyRow
import com.eldatix.vpn.ui.VpnStatus
import com.eldatix.vpn.ui.VpnUiState
import com.eldatix.vpn.ui.theme.statusConnected
import com.eldatix.vpn.ui.theme.statusConnecting
import com.eldatix.vpn.ui.theme.statusDisconnected
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Main VPN screen — a shield logo, status and a pulsing connect button on a soft colour backdrop.
 * Bottom: a card with the active key (tap to manage). Theme-aware.
 */
@Composable
fun VpnScreen(
    state: VpnUiState,
    onToggle: () -> Unit,
    onOpenKeys: () -> Unit,
    onRetryProvision: () -> Unit = {},
    onUseFree: () -> Unit = {},
) {
    val scheme = MaterialTheme.colorScheme
    // Soft colour backdrop behind the content, centred on the drawn area's top centre. One brush
    // per colour pair, so a recomposition keeps it (and its shader) instead of redrawing it.
    val backdrop = remember(scheme.primary, scheme.background) {
        // createShader receives the size of the area being drawn, so the gradient centre (half the
        // width, 15% down) follows the box. The 1200 radius is in pixels, not dp, so the fade
        // reaches a different share of the screen on different densities.
        object : ShaderBrush() {
            override fun createShader(size: Size) = RadialGradientShader(
                colors = listOf(scheme.primary.copy(alpha = 0.12f), scheme.background),
                center = Offset(size.width * 0.5f, size.height * 0.15f),
                radius = 1200f,
            )
        }
    }

    // The backdrop sits behind both columns. Box does not push its children apart, so on a short
    // screen the top and bottom columns can overlap.
    Box(modifier = Modifier.fillMaxSize().background(backdrop)) {
        // Top area: brand, connect button and status.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(top = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo is fixed at 168 dp. With the 40 dp and 28 dp spacers, that sets how far
            // down the button and the status text sit.
            BrandHeader()
            Spacer(Modifier.height(40.dp))
            // Enabled with a key, or after an error while saved keys exist.
            ConnectButton(
                status = state.status,
                enabled = state.hasKey || (state.keys.isNotEmpty() && state.status == VpnStatus.ERROR),
                onClick = onToggle,
            )
            Spacer(Modifier.height(28.dp))
            // StatusBlock gets the whole state because its text, colour, progress bar and retry
            // button read different fields of it.
            StatusBlock(state, onRetryProvision)
        }

        // Bottom: the key/subscription cards pinned to the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The free card's second argument is paidActive, so a paid subscription draws the free
            // card greyed out and not clickable rather than hiding it.
            if (state.showFreeCard) FreeAccessCard(state, state.paidActive, onUseFree)
            // Hide the manual-key card when the active key is the free one already shown above.
            val active = state.activeKey
            // Truth table: with no free card, the key card always shows; with a free card, it
            // shows only if no key is active or the active key is not free. So a free active key
            // appears once, not twice.
            if (!state.showFreeCard || active == null || !active.key.isFree) {
                ActiveKeyCard(state, onOpenKeys)
            }
        }
    }
}

/** App logo. */
@Composable
private fun BrandHeader() {
    // The content description is the spoken label for screen readers; the image size is fixed, not
    // scaled to the screen.
    Image(
        painter = painterResource(R.drawable.logo_new_shield),
        contentDescription = "EldaTix",
        modifier = Modifier.size(168.dp),
    )
}

/** Status text + protocol info. */
@Composable
private fun StatusBlock(
    state: VpnUiState,
    onRetryProvision: () -> Unit = {},
) {
    val scheme = MaterialTheme.colorScheme
    val s = LocalStrings.current
    // Order matters. freeProvisioning is tested before hasKey, so during provisioning the text
    // reads statusPreparing even when hasKey is false. Below that, the tunnel status is used only
    // once a key exists.
    val statusText = when {
        // While the free key is being obtained there is no real tunnel state yet.
        state.freeProvisioning -> s.statusPreparing
        !state.hasKey -> s.statusNoKey
        state.status == VpnStatus.CONNECTING -> s.statusConnecting
        state.status == VpnStatus.CONNECTED -> s.statusConnected
        state.status == VpnStatus.ERROR -> s.statusError
        else -> s.statusDiscon
    }
    // This `when` has no provisioning branch, so while provisioning without a key the text uses
    // onSurfaceVariant. ERROR reuses the disconnected colour. The tween(400) makes a CONNECTING →
    // CONNECTED change fade rather than jump.
    val statusColor by animateColorAsState(
        targetValue = when {
            !state.hasKey -> scheme.onSurfaceVariant
            state.status == VpnStatus.CONNECTED -> statusConnected
            state.status == VpnStatus.CONNECTING -> statusConnecting
            state.status == VpnStatus.ERROR -> statusDisconnected
            else -> scheme.onSurface
        },
        animationSpec = tween(400), label = "statusColor",
    )

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            statusText,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = statusColor,
        )
        Spacer(Modifier.height(6.dp))
        // Status dot + protocol line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 6 dp dot takes the same animated statusColor, so it changes colour in step with
            // the status title.
            Box(Modifier.size(6.dp).clip(CircleShape).background(statusColor))
            Spacer(Modifier.width(6.dp))
            // This protocol line is a fixed literal: it does not come from LocalStrings or from
            // the active key, so it reads the same in every language and for every key.
            Text(
                "VLESS · Reality · XTLS-Vision",
                style = MaterialTheme.typography.labelMedium,
                color = scheme.onSurfaceVariant,
                letterSpacing = 0.5.sp,
            )
        }

        // Free-key provisioning: an animated progress bar + short status phrases.
        if (state.freeProvisioning) {
            Spacer(Modifier.height(18.dp))
            // The bar leaves composition whenever freeProvisioning is false, so its remembered
            // target and LaunchedEffect start over. Each new provisioning run restarts at 0.08.
            ProvisionProgressBar()
        }

        // The message shows whenever errorMessage is non-null, whatever the status. The retry
        // button below adds a further check on the key and provisioning flags.
        state.errorMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = statusDisconnected,
                textAlign = TextAlign.Center,
            )
            // If provisioning failed and there is still no key, offer a retry.
            if (!state.hasKey && !state.freeProvisioning) {
                // Retry appears only with an error message, no key and no provisioning in
                // progress, so it cannot start a second run while one is going.
                Spacer(Modifier.height(10.dp))
                FilledTonalButton(onClick = onRetryProvision) { Text(s.retry) }
            }
        }
    }
}

/**
 * Animated progress bar with status phrases shown while the free key is obtained.
 * The bar eases between fixed milestones (the request has no real percentage), and the phrase
 * follows the bar's position — "checking the device → creating the key → setting up servers".
 */
@Composable
private fun ProvisionProgressBar() {
    val scheme = MaterialTheme.colorScheme
    // 0.08 is the first target, so animateFloatAsState starts there and the bar is never shown
    // empty.
    var target by remember { mutableStateOf(0.08f) }
    // A single smooth ease per milestone.
    val animated by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = 1100, easing = FastOutSlowInEasing),
        label = "provisionProgress",
    )
    // The Unit key runs this once per entry into composition. Each delay matches the 1100 ms
    // tween, so each ease finishes just as the next milestone is set. The last target, 0.92, holds
    // until the bar leaves composition.
    LaunchedEffect(Unit) {
        // Step through the fixed milestones.
        target = 0.40f; delay(1100)
        target = 0.72f; delay(1100)
        target = 0.92f
    }
    val s = LocalStrings.current
    // The thresholds equal the milestones, so the phrase changes as the bar reaches each one.
    // Traced: 0.08 at 0 ms gives statusChecking, about 0.40 at 1100 ms gives statusCreating, 0.72
    // at 2200 ms gives statusSetting, and 0.92 at 3300 ms gives statusAlmost.
    val phrase = when {
        animated < 0.40f -> s.statusChecking
        animated < 0.72f -> s.statusCreating
        animated < 0.92f -> s.statusSetting
        else -> s.statusAlmost
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .width(230.dp)
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(scheme.surfaceVariant)
        ) {
            // fillMaxWidth takes a fraction of the 230 dp track, clamped to 0..1. At the final
            // 0.92 the fill is about 212 dp wide.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(animated.coerceIn(0f, 1f))
                    .clip(RoundedCornerShape(4.dp))
                    .background(Brush.horizontalGradient(listOf(scheme.primary, scheme.tertiary)))
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            phrase,
            style = MaterialTheme.typography.labelMedium,
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The main connect button: a pulsing halo that breathes while connected/connecting, an animated
 * press, and a glowing gradient core. Colour morphs through disconnected → connecting → connected.
 */
@Composable
private fun ConnectButton(
    status: VpnStatus,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Only CONNECTED and CONNECTING drive the halo. ERROR and any other status fall through to the
    // static ring or nothing.
    val connected = status == VpnStatus.CONNECTED
    val connecting = status == VpnStatus.CONNECTING
    val scheme = MaterialTheme.colorScheme

    // Infinite pulse — drives the halo while the tunnel is up / coming up.
    val transition = rememberInfiniteTransition(label = "pulse")
    // Both values run on one transition with the same 1600 ms reversing tween, so they move
    // together. At peak scale 1.18 the halo is 188.8 dp and alpha is at its lowest, 0.15, so the
    // halo is faintest when widest.
    val pulse by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulseScale",
    )
    // This alpha feeds the 150 dp outline directly and the halo fill at a quarter strength, 0.1375
    // down to 0.0375.
    val alpha by transition.animateFloat(
        initialValue = 0.55f,
        targetValue = 0.15f,
        animationSpec = infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulseAlpha",
    )

    // The disabled test comes first, so a disabled button greys out even while status is
    // CONNECTED. This colour also tints the shadow and gradient of the core.
    val accent by animateColorAsState(
        targetValue = when {
            !enabled -> scheme.onSurface.copy(alpha = 0.25f)
            connected -> statusConnected
            connecting -> statusConnecting
            else -> scheme.primary
        },
        animationSpec = tween(400), label = "btnColor",
    )

    // Press feedback: shrink slightly while the finger is down.
    val pressed = remember { mutableStateOf(false) }
    // `&& enabled` keeps a disabled button at full size even if pressed is still true. Damping 0.5
    // gives a small bounce on release.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed.value && enabled) 0.9f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "pressScale",
    )

    // Children are centred and drawn in order, so the halo or ring comes first and the 132 dp core
    // covers its middle. In the core's chain, graphicsLayer comes before shadow, clip and border,
    // so the press scale shrinks all of them together.
    Box(
        contentAlignment = Alignment.Center,
    ) {
        // Outer pulse halo (drawn behind the core).
        if (enabled && (connected || connecting)) {
            // The halo only draws while enabled, so a button disabled mid-connection drops its
            // pulse even though the infinite transition keeps running.
            Box(
                Modifier
                    .size(160.dp * pulse)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = alpha * 0.25f)),
            )
            // This fixed 150 dp outline sits inside the growing halo. Only its alpha pulses, not
            // its size.
            Box(
                Modifier
                    .size(150.dp)
                    .clip(CircleShape)
                    .border(1.dp, accent.copy(alpha = alpha), CircleShape),
            )
        } else if (enabled) {
            // Subtle static ring when enabled but not running.
            Box(
                Modifier
                    .size(150.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.08f)),
            )
        }

        // The glowing core button.
        Box(
            modifier = Modifier
                .size(132.dp)
                .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
                .shadow(20.dp.takeIf { enabled } ?: 0.dp, CircleShape, ambientColor = accent, spotColor = accent)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(accent.copy(alpha = 0.92f), accent),
                    ),
                )
                .border(
                    1.dp,
                    Brush.linearGradient(listOf(Color.White.copy(alpha = 0.35f), Color.White.copy(alpha = 0.05f))),
                    CircleShape,
                )
                .pointerInput(enabled) {
                    // pointerInput is keyed on enabled, so the block restarts when enabled flips.
                    // Without the key it would keep the value from its first run. While disabled
                    // no detector is installed, so touches do nothing.
                    if (enabled) {
                        // PressAndClick holds pressed from touch-down until release or cancel and
                        // fires onClick only for a completed press.
                        detectTapGestures(onPress = PressAndClick(onClick, pressed))
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The bolt stays white in every state. Only its alpha drops to 0.6 when disabled; the
            // state colour comes from the core behind it.
            Icon(
                Icons.Default.Bolt,
                contentDescription = "VPN",
                modifier = Modifier.size(54.dp),
                tint = Color.White.copy(alpha = if (enabled) 1f else 0.6f),
            )
        }
    }
}

/** Sets the connect button's pressed flag; PressAndClick calls it on touch-down and release. */
internal fun setConnectButtonPressed(state: MutableState<Boolean>, value: Boolean) {
    // Writing the MutableState recomposes the button, which retargets pressScale between 0.9 and
    // 1.
    state.value = value
}

/** Bottom card with the active key; tap to open the key manager. */
@Composable
private fun ActiveKeyCard(state: VpnUiState, onManage: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val s = LocalStrings.current
    // activeKey may be null even when keys exist. The title and subtitle below tell "no keys at
    // all" apart from "none picked".
    val active = state.activeKey
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(12.dp, RoundedCornerShape(24.dp), ambientColor = Color.Black.copy(alpha = 0.2f), spotColor = scheme.primary.copy(alpha = 0.25f))
            .clickable(onClick = onManage),
        shape = RoundedCornerShape(24.dp),
        color = scheme.surfaceVariant,
        tonalElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(scheme.primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.VpnKey, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = when {
                        // Fallback chain for a host-less key: a non-blank subscriptionTitle, else
                        // labelSub. ifBlank { null } turns an empty or whitespace title into null
                        // so the elvis operator takes over.
                        active == null -> s.noKeySelected
                        // Key without a host: show the subscription title.
                        active.key.server.isBlank() -> state.subscriptionTitle?.ifBlank { null } ?: s.labelSub
                        else -> active.key.remark.ifBlank { s.labelKey }
                    },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = when {
                        // Branch order makes the empty-list case win. With no keys the hint is
                        // addFirstKey; with keys but none active it is tapToPick.
                        active == null && state.keys.isEmpty() -> s.addFirstKey
                        active == null -> s.tapToPick
                        // Key without a host: subscription status (expiry / traffic).
                        active.key.server.isBlank() -> subscriptionSubtitle(state, s)
                        else -> "${active.key.server}:${active.key.port}"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Ping readout for an active key with a server host.
            if (active != null && active.key.server.isNotBlank()) {
                // The ping pill is shown only for keys with a host. Subscription keys with a blank
                // server get none.
                Spacer(Modifier.width(8.dp))
                PingPill(active.pingMs, active.reachable)
            }
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Default.ChevronRight, contentDescription = s.manage, tint = scheme.onSurfaceVariant)
        }
    }
}

/** Subtitle under the active key: traffic used/total and expiry, from the subscription. */
private fun subscriptionSubtitle(state: VpnUiState, s: Strings): String {
    // Each part is added only if its data is present, and the parts are joined with a middle dot.
    val parts = mutableListOf<String>()
    // The traffic part needs either count above 0. Example: used 2.5 GiB with total 0 gives "2.5 /
    // ∞ GB", since a non-positive total prints as infinity.
    if (state.subscriptionTrafficTotal > 0 || state.subscriptionTrafficUsed > 0) {
        // The divisor is 2^30 bytes, so "GB" here means binary GiB, matching formatFreeRemaining.
        val gb = 1_073_741_824.0
        val u = state.subscriptionTrafficUsed / gb
        val t = state.subscriptionTrafficTotal / gb
        // Usage under 0.1 GiB prints "0" rather than "0.0". For example, 50 MiB (about 0.05 GiB)
        // shows as 0.
        val usedStr = if (u < 0.1) "0" else "%.1f".format(u)
        val totalStr = if (state.subscriptionTrafficTotal <= 0L) "∞" else "%.1f".format(t)
        parts.add("$usedStr / $totalStr ${s.unitGb}")
    }
    if (state.subscriptionExpireAt > 0) {
        // The expiry is in epoch seconds, so it is multiplied by 1000 for Date's milliseconds. The
        // day.month.year pattern is fixed; the locale affects only digit rendering.
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            .format(Date(state.subscriptionExpireAt * 1000))
        parts.add("${s.labelUntil} $date")
    }
    // With neither traffic nor expiry data, the subtitle is labelTrialActive rather than an empty
    // line.
    return if (parts.isEmpty()) s.labelTrialActive else parts.joinToString(" · ")
}

/**
 * "Free access" card: the remaining free traffic as a bar and caption, warning amber/red when
 * low or exhausted. Tappable unless [inactive].
 */
@Composable
private fun FreeAccessCard(state: VpnUiState, inactive: Boolean, onUse: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val s = LocalStrings.current
    // Remaining free data, floored at 0; counted only while the free subscription is active
    // and the card isn't inactive.
    val total = if (!inactive && state.freeIsActive) state.subscriptionTrafficTotal else 0L
    // Inactive or a non-active free subscription zeroes both counts, so hasTotal becomes false and
    // the bar stays full.
    val remaining = (total - (if (!inactive && state.freeIsActive) state.subscriptionTrafficUsed else 0L)).coerceAtLeast(0L)
    val hasTotal = total > 0
    // Example: total 1 GiB, used 0.8 GiB gives remaining 0.2 GiB and pct 0.2. Without a total, pct
    // defaults to 1 (full).
    val pct = if (hasTotal) (remaining.toFloat() / total).coerceIn(0f, 1f) else 1f
    // Used at or above the total is floored to remaining 0 above, so overuse also counts as
    // exhausted.
    val exhausted = hasTotal && remaining <= 0L
    // Low is a quarter or less left but not zero. In the 0.2 example it picks the amber
    // statusConnecting colour for bar, value and caption.
    val low = hasTotal && !exhausted && pct <= 0.25f

    // barColor has an inactive branch and valueColor does not. The value text is replaced by
    // s.inactive when inactive, so valueColor is not used for the amount then.
    val barColor = when {
        inactive -> scheme.onSurfaceVariant.copy(alpha = 0.35f)
        exhausted -> statusDisconnected
        low -> statusConnecting
        else -> scheme.primary
    }
    val valueColor = when {
        exhausted -> statusDisconnected
        low -> statusConnecting
        else -> scheme.primary
    }
    // Caption priority follows the same order: paused, then exhausted, then low, and otherwise the
    // daily-refresh note.
    val caption = when {
        inactive -> s.subNoted
        exhausted -> s.limitHit
        low -> s.lowLeft
        else -> s.dailyRefresh
    }
    // The active icon uses a fixed three-stop gradient that does not follow the theme; inactive
    // swaps it for two faint onSurfaceVariant tints.
    val iconGrad = if (inactive) {
        Brush.linearGradient(listOf(scheme.onSurfaceVariant.copy(alpha = 0.25f), scheme.onSurfaceVariant.copy(alpha = 0.15f)))
    } else {
        Brush.linearGradient(listOf(Color(0xFFFFB300), Color(0xFFFF6F00), Color(0xFFE53935)))
    }

    // clickable(enabled = !inactive) keeps the card drawn but ignores taps while paid access is
    // active; the shadow also drops from 12 dp to 4 dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(if (inactive) 4.dp else 12.dp, RoundedCornerShape(24.dp), ambientColor = Color.Black.copy(alpha = 0.2f), spotColor = scheme.tertiary.copy(alpha = 0.30f))
            .clickable(enabled = !inactive, onClick = onUse),
        shape = RoundedCornerShape(24.dp),
        color = scheme.surfaceVariant,
        tonalElevation = 3.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(iconGrad),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Whatshot, contentDescription = null, tint = Color.White, modifier = Modifier.size(24.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        s.freeActive,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.weight(1f))
                    if (inactive) {
                        // Paused while a paid subscription is active — show "Inactive" instead
                        // of an amount.
                        Text(
                            s.inactive,
                            style = MaterialTheme.typography.labelSmall,
                            color = scheme.onSurfaceVariant,
                        )
                    } else if (hasTotal) {
                        // Remaining amount, once a total is known.
                        Text(
                            formatFreeRemaining(remaining, s),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = valueColor,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Progress bar: the fill represents remaining free data. Stays full when paused.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(scheme.onSurface.copy(alpha = 0.12f))
                ) {
                    // The 0.02 floor keeps a visible sliver when the free data is exhausted, about
                    // 2% of the track in the disconnected colour, instead of an empty bar.
                    Box(
                        Modifier
                            .fillMaxWidth(if (inactive) 1f else pct.coerceAtLeast(0.02f))
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(3.dp))
                            .background(barColor)
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    caption,
                    style = MaterialTheme.typography.bodySmall,
                    // Warn colour only while exhausted or low and not paused.
                    color = if (inactive || (!exhausted && !low)) scheme.onSurfaceVariant else valueColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Format bytes as "X GB" / "X MB" (binary MiB, 1 MB = 1,048,576 bytes) for the free card. */
private fun formatFreeRemaining(bytes: Long, s: Strings): String {
    // Binary units: at 1024 MiB or more the value prints in GB with one decimal, otherwise as
    // whole MB. For example, 1536 MiB gives "1.5 GB" and 500 MiB gives "500 MB". String.format
    // uses the default locale, so the decimal separator can be a comma.
    val mb = bytes / 1_048_576.0
    return if (mb >= 1024) "%.1f ${s.unitGb}".format(mb / 1024.0)
    else "%.0f ${s.unitMb}".format(mb)
}

/** Small coloured ping readout: green < 80 ms, amber < 250 ms, red otherwise, "×" if unreachable. */
@Composable
private fun PingPill(pingMs: Int?, reachable: Boolean) {
    // reachable is checked first, so an unreachable key shows × even if an old pingMs is still
    // set.
    val (text, color) = when {
        !reachable -> "×" to statusDisconnected
        // A reachable key with no measurement yet shows an ellipsis in a neutral colour.
        // Otherwise, for example, 120 ms falls in the 80–249 band and gets the amber
        // statusConnecting colour.
        pingMs == null -> "…" to MaterialTheme.colorScheme.onSurfaceVariant
        pingMs < 80 -> "$pingMs" to statusConnected
        pingMs < 250 -> "$pingMs" to statusConnecting
        else -> "$pingMs" to statusDisconnected
    }
    // The pill background is its text colour at 15% alpha, so the tint always matches the ping
    // band.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = color,
            fontWeight = FontWeight.Bold,
        )
    }
}
