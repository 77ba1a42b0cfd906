package com.eldatix.vpn

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.i18n.LanguageDetector
import com.eldatix.vpn.i18n.LocalAppLanguage
import com.eldatix.vpn.i18n.LocalStrings
import com.eldatix.vpn.i18n.stringsFor
import com.eldatix.vpn.ui.theme.EldaTixTheme

class MainActivity : ComponentActivity() {

    lateinit var prefs: PrefsManager

    // Launcher to request the VpnService permission
    private var pendingVpnAction: (() -> Unit)? = null
    /**
     * Launchers must be registered before the activity is started, which this property initializer
     * satisfies.
     */
    val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                pendingVpnAction?.invoke()
            }
            // The action is cleared whether or not permission was granted, so a denied request
            // never runs later.
            pendingVpnAction = null
        }

    // ── Close-app broadcast ──────────────────────────────────────────────────
    private val closeAppReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // This also removes the task from the recent apps list.
            finishAndRemoveTask()
        }
    }

    companion object {
        const val ACTION_CLOSE_APP = "com.eldatix.vpn.CLOSE_APP"
    }

    // ── Notification permission request (Android 13+) ────────────────────────
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result is not used */ }

    private fun maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The app carries on whether the user grants or denies this permission.
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        prefs = PrefsManager(this)

        // Request notification permission on Android 13+.
        maybeRequestNotificationPermission()

        // Register close receiver.
        val filter = IntentFilter(ACTION_CLOSE_APP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Not exported, so the receiver only gets this app's own broadcasts.
            registerReceiver(closeAppReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(closeAppReceiver, filter)
        }

        setContent {
            var darkMode by remember { mutableStateOf(prefs.darkMode) }
            var accentColor by remember { mutableStateOf(prefs.accentColor) }
            // A blank stored language falls back to the device guess until a language is saved.
            var language by remember { mutableStateOf(prefs.language.ifBlank { LanguageDetector.deviceGuess() }) }

            // One-shot IP-based language lookup if the language hasn't been resolved yet.
            LaunchedEffect(Unit) {
                if (!prefs.languageResolved) {
                    val detected = LanguageDetector.detectByIp()
                    // The flag is read again after the lookup returns, so a language resolved
                    // while the lookup was running is not overwritten.
                    if (detected != null && !prefs.languageResolved) {
                        prefs.language = detected
                        language = detected
                    }
                }
            }

            // Any stored value other than "dark" or "light" follows the system setting.
            val resolvedDarkTheme = when (darkMode) {
                "dark"  -> true
                "light" -> false
                else    -> isSystemInDarkTheme()
            }

            EldaTixTheme(darkTheme = resolvedDarkTheme, accentColorKey = accentColor) {
                CompositionLocalProvider(
                    LocalStrings provides stringsFor(language),
                    LocalAppLanguage provides language
                ) {
                    MainApp(
                        prefs = prefs,
                        darkMode = darkMode,
                        accentColor = accentColor,
                        language = language,
                        onDarkModeChange = { mode -> darkMode = mode; prefs.darkMode = mode },
                        onAccentChange = { color -> accentColor = color; prefs.accentColor = color },
                        onLanguageChange = { lang -> language = lang; prefs.language = lang },
                        onRequestVpnPermission = { action ->
                            val intent = VpnService.prepare(this@MainActivity)
                            if (intent != null) {
                                // prepare returns null once the VPN permission is already held, so
                                // the action is stored only when the system dialog must be shown.
                                pendingVpnAction = action
                                vpnPermissionLauncher.launch(intent)
                            } else {
                                action()
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregistering a receiver that is not registered throws, so that failure is ignored here.
        try { unregisterReceiver(closeAppReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }
}
