/*
 * Hosts the app's single activity and its Compose root. onCreate loads PrefsManager, registers a
 * receiver that closes the task, and sets content whose theme, accent and language states are
 * seeded from prefs and written back to prefs through callbacks passed to MainApp. MainApp shows
 * nothing but the privacy consent screen until consent is given. After that it runs a one-time
 * update check, shows an update dialog that downloads and installs the APK, and hosts a NavHost
 * with "main", "logs" and "apps" routes. VPN permission requests pass a callback that the activity
 * keeps in pendingVpnAction and runs only after the system consent activity returns RESULT_OK.
 */
package com.eldatix.vpn

import android.Manifest
import android.app.Activity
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.i18n.LanguageDetector
import com.eldatix.vpn.i18n.LocalAppLanguage
import com.eldatix.vpn.i18n.LocalStrings
import com.eldatix.vpn.i18n.stringsFor
import com.eldatix.vpn.ui.VpnUiState
import com.eldatix.vpn.ui.VpnViewModel
import com.eldatix.vpn.ui.components.BottomTab
import com.eldatix.vpn.ui.components.PremiumBottomBar
import com.eldatix.vpn.ui.screens.PrivacyConsentScreen
import com.eldatix.vpn.ui.theme.EldaTixTheme
import com.eldatix.vpn.update.ApkUpdater
import com.eldatix.vpn.update.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so composables can read it. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: PrefsManager

    // Launcher to request the VpnService permission
    private var pendingVpnAction: (() -> Unit)? = null
    /**
     * registerForActivityResult must run before the activity reaches STARTED, which is why this is
     * a field initializer. The pending action is cleared after every result, so a denied request
     * never leaves a stale action behind for a later grant to run.
     */
    val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                pendingVpnAction?.invoke()
            }
            pendingVpnAction = null
        }

    // ── Close-app broadcast ──────────────────────────────────────────────────
    private val closeAppReceiver = object : BroadcastReceiver() {
        // Registered as not exported on API 33 and above. Receiving the close action finishes this
        // activity and also removes its task from recents.
        override fun onReceive(context: Context, intent: Intent) {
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

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
     * request. The launcher ignores the result, so a denial only means notifications stay hidden.
     */
    private fun maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws content edge-to-edge behind the system bars. Composables such as the bottom bar's
        // navigationBarsPadding handle the insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        prefs = PrefsManager(this)

        // Request notification permission on Android 13+.
        maybeRequestNotificationPermission()

        // Register close receiver.
        val filter = IntentFilter(ACTION_CLOSE_APP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
            // Before API 33 the flagless overload is the only one available.
            registerReceiver(closeAppReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(closeAppReceiver, filter)
        }

        setContent {
            // These remembered states are seeded from prefs once. Each change callback below
            // updates the state and prefs together so they stay in step.
            var darkMode by remember { mutableStateOf(prefs.darkMode) }
            var accentColor by remember { mutableStateOf(prefs.accentColor) }
            // A blank stored language falls back to the device-based guess until a language is
            // chosen or detected.
            var language by remember { mutableStateOf(prefs.language.ifBlank { LanguageDetector.deviceGuess() }) }

            // One-shot IP-based language lookup if the language hasn't been resolved yet.
            LaunchedEffect(Unit) {
                if (!prefs.languageResolved) {
                    val detected = LanguageDetector.detectByIp()
                    // languageResolved is checked again after the suspending lookup, so a language
                    // resolved in the meantime is not overwritten. A null result leaves the
                    // current language unchanged.
                    if (detected != null && !prefs.languageResolved) {
                        prefs.language = detected
                        language = detected
                    }
                }
            }

            // Only "dark" and "light" force a mode. Any other stored value, including an empty
            // one, follows the system setting.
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
                        currentDarkMode = darkMode,
                        currentAccent = accentColor,
                        currentLanguage = language,
                        onDarkModeChange = { mode -> darkMode = mode; prefs.darkMode = mode },
                        onAccentChange = { color -> accentColor = color; prefs.accentColor = color },
                        onLanguageChange = { lang -> language = lang; prefs.language = lang },
                        onRequestVpnPermission = { action ->
                            val intent = VpnService.prepare(this@MainActivity)
                            if (intent != null) {
                                // VpnService.prepare returns null when VPN consent already exists,
                                // so the action runs at once. Otherwise the action waits for the
                                // launcher result. Only one action can wait: a second request
                                // before the result arrives replaces the first.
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
        try { unregisterReceiver(closeAppReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }
}


/**
 * Tab indices match positions in TABS, so index 0 is the "vpn" route and index 1 is "keys".
 */
internal const val TAB_VPN = 0
internal const val TAB_KEYS = 1

/**
 * List order sets both the bar order and the pager page order. A route's index here is the page
 * the bar scrolls to.
 */
internal val TABS = listOf(
    BottomTab("vpn", "VPN", Icons.Default.Shield),
    BottomTab("keys", "Подписка", Icons.Default.CreditCard),
    BottomTab("profile", "Профиль", Icons.Default.Person),
    BottomTab("settings", "Настройки", Icons.Default.Settings),
)

@Composable
fun MainApp(
    prefs: PrefsManager,
    currentDarkMode: String,
    currentAccent: String,
    currentLanguage: String,
    onDarkModeChange: (String) -> Unit,
    onAccentChange: (String) -> Unit,
    onLanguageChange: (String) -> Unit,
    onRequestVpnPermission: (onGranted: () -> Unit) -> Unit,
    vm: VpnViewModel = viewModel(),
) {
    val strings = LocalStrings.current
    val nav = rememberNavController()
    // Collected as a State object rather than unwrapped, so the route content receives it and
    // reads the latest value itself.
    val state = vm.state.collectAsState()

    // The early return below means nothing else in MainApp, including the update check and
    // navigation, is composed until consent is accepted. If the context is not an Activity,
    // declining does nothing.
    var privacyConsentAccepted by remember { mutableStateOf(prefs.privacyConsentGiven) }
    if (!privacyConsentAccepted) {
        val activity = LocalContext.current as? Activity
        PrivacyConsentScreen(
            onAccepted = {
                privacyConsentAccepted = true
                vm.onPrivacyConsentGranted()
            },
            onDeclined = { activity?.finish() },
        )
        return
    }

    // ─── APK-update check ───────────────────────────────────────────────────
    // Одноразово при старте APP (LaunchedEffect с Unit ключом = один раз на
    // composition lifetime). Если доступно обновление — показываем
    // AlertDialog с changelog'ом и кнопкой скачать + установить. При
    // mandatory: true диалог не закрывается; пользователь должен обновиться.
    val pendingUpdate = remember { mutableStateOf<UpdateChecker.Update?>(null) }
    // Updates both the progress text and the progress bar; holds a percent from 0 to 100.
    val downloadingUpdate = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf(0) }
    val updateScope = rememberCoroutineScope()
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        // The network check runs on IO, and pendingUpdate is written back on Main. A null result
        // means no update, so the dialog is never shown.
        withContext(Dispatchers.IO) {
            val u = UpdateChecker.check(BuildConfig.VERSION_CODE)
            if (u != null) withContext(Dispatchers.Main) { pendingUpdate.value = u }
        }
    }
    // The dialog stays up while pendingUpdate is non-null. Outside taps are ignored for mandatory
    // updates and while a download is running.
    pendingUpdate.value?.let { u ->
        AlertDialog(
            onDismissRequest = {
                if (!u.mandatory && !downloadingUpdate.value) pendingUpdate.value = null
            },
            title = { Text(String.format(strings.updBody, u.versionName)) },
            text = {
                if (downloadingUpdate.value) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Progress is an integer percent; for example 45 becomes 0.45 for the
                        // indicator.
                        Text(String.format(strings.updDownloading, downloadProgress.value))
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(
                            progress = downloadProgress.value / 100f,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    Text(u.changelog)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !downloadingUpdate.value,
                    onClick = {
                        // Without the install permission, send the user to system settings first.
                        if (!ApkUpdater.canInstall(ctx)) {
                            // The button returns without downloading, so the user has to tap
                            // Update again after granting the install permission.
                            ApkUpdater.requestInstallPermission(ctx)
                            return@TextButton
                        }
                        if (downloadingUpdate.value) return@TextButton
                        downloadingUpdate.value = true
                        downloadProgress.value = 0
                        updateScope.launch {
                            try {
                                // A null download result becomes an IOException, so it reaches the
                                // general catch below and shows the failure toast. Each progress
                                // callback value is written straight into downloadProgress.
                                val file = ApkUpdater.download(ctx, u.url, u.versionName) { p ->
                                    downloadProgress.value = p
                                } ?: throw java.io.IOException("download failed")
                                // The downloading flag is cleared before installing, so the button
                                // is enabled again if the installer rejects the APK.
                                downloadingUpdate.value = false
                                val installed = ApkUpdater.install(ctx, file)
                                if (!installed) {
                                    android.widget.Toast.makeText(
                                        ctx,
                                        "Установщик отклонил APK. Проверьте «Установка из этого источника» в настройках приложения.",
                                        android.widget.Toast.LENGTH_LONG,
                                    ).show()
                                    // A rejected install shows the toast and then opens the
                                    // install-source permission settings.
                                    ApkUpdater.requestInstallPermission(ctx)
                                }
                            } catch (e: kotlinx.coroutines.CancellationException) {
                                // Scope cancelled: reset UI state and re-throw to keep cancellation semantics.
                                downloadingUpdate.value = false
                                throw e
                            } catch (e: Exception) {
                                // Any other failure is logged, resets the downloading state, and
                                // reports the exception message, or "unknown" when the message is
                                // null.
                                android.util.Log.w("MainActivity", "APK download/install failed", e)
                                downloadingUpdate.value = false
                                android.widget.Toast.makeText(
                                    ctx,
                                    "Не удалось скачать/установить обновление: ${e.message ?: "unknown"}",
                                    android.widget.Toast.LENGTH_LONG,
                                ).show()
                            }
                        }
                    },
                ) {
                    Text(
                        when {
                            // While downloading, the label depends on langCode, and any code not
                            // listed gets the Russian text.
                            !downloadingUpdate.value -> strings.updUpdate
                            strings.langCode == "en" -> "Downloading..."
                            strings.langCode == "tr" -> "İndiriliyor..."
                            strings.langCode == "uk" -> "Завантаження..."
                            strings.langCode == "id" -> "Mengunduh..."
                            strings.langCode == "hi" -> "डाउनलोड हो रहा है..."
                            strings.langCode == "bn" -> "ডাউনলোড হচ্ছে..."
                            strings.langCode == "ur" -> "ڈاؤن لوڈ ہو رہا ہے..."
                            strings.langCode == "zh" -> "正在下载..."
                            strings.langCode == "fa" -> "در حال دانلود..."
                            else -> "Скачивание..."
                        }
                    )
                }
            },
            dismissButton = if (!u.mandatory && !downloadingUpdate.value) {
                {
                    // The dismiss button appears only for optional updates while no download is
                    // running. A null dismissButton removes the button entirely.
                    TextButton(onClick = ClearUpdate(pendingUpdate)) { with(LaterLabel(strings)) { invoke() } }
                }
            } else null,
        )
    }

    // The "main" route starts the graph. "logs" and "apps" are separate destinations that receive
    // nav so they can return.
    NavHost(navController = nav, startDestination = "main") {
        composable("main") {
            with(MainTabsContent(
                vm, state, prefs, currentDarkMode, currentAccent, currentLanguage,
                onDarkModeChange, onAccentChange, onLanguageChange, onRequestVpnPermission, nav,
            )) { invoke(it) }
        }
        composable("logs") { with(LogsContent(vm, state, nav)) { invoke(it) } }
        composable("apps") { with(AppPickerContent(prefs, nav)) { invoke(it) } }
    }
}

/**
 * Нижняя навигация с 4 табами и пейджером
 * между VPN / Подписка / Профиль / Настройки.
 */
@Composable
internal fun MainTabs(
    state: VpnUiState,
    prefs: PrefsManager,
    vm: VpnViewModel,
    currentDarkMode: String,
    currentAccent: String,
    currentLanguage: String,
    onDarkModeChange: (String) -> Unit,
    onAccentChange: (String) -> Unit,
    onLanguageChange: (String) -> Unit,
    onRequestVpnPermission: (onGranted: () -> Unit) -> Unit,
    onShowLogs: () -> Unit,
    onShowApps: () -> Unit,
) {
    // 4 вкладки в порядке: VPN, Подписка, Профиль, Настройки.
    val pagerState = rememberPagerState(
        initialPage = TAB_VPN,
        initialPageOffsetFraction = 0f,
        pageCount = MainTabsPagerCount,
    )
    // Scope for the pager animations started by bottom-bar taps; it is tied to this composable's
    // lifetime.
    val scope = rememberCoroutineScope()

    // Disallowed apps count for the Settings tab, computed off the main thread.
    val ctx = LocalContext.current
    val initialDisallowed = prefs.disallowedApps.size
    // The stored set's size is shown until the IO count finishes. Keying on that size restarts the
    // count when a recomposition sees a different size.
    val disallowedCount = produceState(initialValue = initialDisallowed,
                                       key1 = initialDisallowed) {
        value = withContext(Dispatchers.IO) { MainTabsDisallowedCount(ctx, prefs).count() }
    }

    // WindowInsets.ime.getBottom(density) is the keyboard height in px (0 when hidden).
    val density = LocalDensity.current
    // Read on each recomposition, so the bar hides and reappears as the keyboard opens and closes.
    val keyboardHeightPx = WindowInsets.ime.getBottom(density)
    val isKeyboardVisible = keyboardHeightPx > 0

    Scaffold(
        bottomBar = {
            // Hide tab bar when software keyboard is shown.
            if (!isKeyboardVisible) {
                // The highlighted tab follows pagerState.currentPage, so swiping the pager also
                // moves the selection. A route not found in TABS gives index -1 and is ignored.
                PremiumBottomBar(
                    tabs = TABS,
                    selectedRoute = TABS[pagerState.currentPage].route,
                    onSelectedRoute = { route ->
                        val i = TABS.indexOfFirst { it.route == route }
                        if (i >= 0) scope.launch {
                            pagerState.animateScrollToPage(i)
                        }
                    },
                    modifier = Modifier.navigationBarsPadding(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        // Zero the Scaffold's default content insets so the background
        // paints behind the system bars.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.padding(padding),
            beyondBoundsPageCount = 1,
        ) { page ->
            with(MainTabsPage(
                state, vm, currentDarkMode, onDarkModeChange, currentAccent, onAccentChange,
                currentLanguage, onLanguageChange, onShowLogs, onShowApps, onRequestVpnPermission,
                scope, pagerState, disallowedCount,
            )) { Page(page) }
        }
    }
}

// State setters of the update dialog's pieces (CheckForUpdate, ClearUpdate, StartUpdate, UpdateButtonLabel).
internal fun MutableState<UpdateChecker.Update?>.setUpdate(update: UpdateChecker.Update?) { value = update }
/**
 * Assigning value through these setters recomposes every composable that reads the same state.
 */
internal fun MutableState<Int>.setUpdateProgress(percent: Int) { value = percent }
internal fun MutableState<Boolean>.setUpdateDownloading(downloading: Boolean) { value = downloading }
internal fun isUpdateDownloading(downloadingState: MutableState<Boolean>): Boolean = downloadingState.value
