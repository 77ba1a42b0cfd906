/*
 * Keeps the VPN screen's UI state in one StateFlow and feeds it from the VPN service callbacks,
 * the saved keys in prefs, the server repository and subscription HTTP requests. Every change
 * writes a copy of the current VpnUiState back to the same flow. Service callbacks, Main code and
 * IO coroutines therefore all update one shared value. Startup wires the callbacks, loads the keys
 * and starts three repeating loops for key pings, server pings and traffic checks. For an active
 * subscription key, startup also fetches the subscription's metadata and server list. Connecting
 * first checks the subscription's expiry and traffic, then starts the foreground service with one
 * key string; disconnecting sends that service a stop intent.
 */
package com.eldatix.vpn.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.data.SavedKey
import com.eldatix.vpn.data.Server
import com.eldatix.vpn.data.ServerRepository
import com.eldatix.vpn.data.VlessKey
import com.eldatix.vpn.free.FreeProvisionClient
import com.eldatix.vpn.free.FreeTrafficNotifier
import com.eldatix.vpn.i18n.Strings
import com.eldatix.vpn.i18n.stringsFor
import com.eldatix.vpn.service.VpnCore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VpnViewModel(app: Application) : AndroidViewModel(app) {

    internal val prefs = PrefsManager(app)
    internal val serverRepo = ServerRepository.getInstance(app)

    /**
     * Every writer replaces this value with a modified copy; the UI observes it read-only through
     * state.
     */
    internal val _state = MutableStateFlow(VpnUiState())
    val state: StateFlow<VpnUiState> = _state.asStateFlow()

    /**
     * Set before the first automatic provisioning starts, so maybeProvisionFreeTier starts it at
     * most once per view model; retryFreeProvision does not look at it.
     */
    @Volatile private var freeProvisionAttempted = false
    /**
     * Holding each job lets a restart cancel the one it replaces, and lets onCleared cancel all of
     * them.
     */
    private var freeProvisionJob: Job? = null
    private var keyPingJob: Job? = null
    private var serverPingJob: Job? = null
    private var serverPingRunJob: Job? = null
    private var trafficRefreshJob: Job? = null

    /**
     * Read from prefs on each call, so a language change applies to the next message built.
     */
    internal fun getStrings(): Strings = stringsFor(prefs.language)

    fun getDeviceId(): String = prefs.deviceId

    init {
        // These callbacks are global fields on VpnCore, so assigning them replaces any that were
        // set before; onCleared sets them back to null.
        VpnCore.onStatusChanged = { running ->
            _state.value = _state.value.copy(
                status = if (running) VpnStatus.CONNECTED else VpnStatus.DISCONNECTED
            )
        }
        // Only the newest 200 messages are kept: when there are already 200, appending one drops
        // the oldest.
        VpnCore.onLogMessage = { msg ->
            _state.value = _state.value.copy(logs = (_state.value.logs + msg).takeLast(200))
        }
        VpnCore.onError = { err ->
            _state.value = _state.value.copy(status = VpnStatus.ERROR, errorMessage = err)
        }
        // A service that was already running before this view model existed fires no status
        // callback, so its state is copied in here.
        if (VpnCore.isRunning) _state.value = _state.value.copy(status = VpnStatus.CONNECTED)

        // Keys are loaded before the loops start because the key ping loop reads its list from
        // state.
        reloadKeys()
        startKeyPingLoop()
        startServerPingLoop()
        startTrafficRefreshLoop()

        // Without consent nothing is provisioned yet; onPrivacyConsentGranted triggers it later.
        if (prefs.privacyConsentGiven) maybeProvisionFreeTier()

        val activeKey = prefs.activeKey
        android.util.Log.d("EldaTix", "init: activeKey=${activeKey?.id} server='${activeKey?.server}' hasUrl=${!activeKey?.url.isNullOrBlank()}")
        // A blank server marks a subscription key, whose url is the subscription address; a
        // single-server key carries its own server.
        if (activeKey != null && activeKey.server.isBlank()) {
            android.util.Log.d("EldaTix", "init: loading servers from subscription")
            refreshSubscriptionMeta(activeKey.url)
            loadServersFromSubscription(activeKey.url)
        }

        // These three collectors mirror the repository's flows into state for as long as
        // viewModelScope lives.
        viewModelScope.launch {
            serverRepo.servers.collect(ServersCollector(this@VpnViewModel))
        }
        viewModelScope.launch {
            serverRepo.selectedServerId.collect { id ->
                _state.value = _state.value.copy(selectedServerId = id)
            }
        }
        viewModelScope.launch {
            serverRepo.autoSelect.collect { auto ->
                _state.value = _state.value.copy(autoSelectServer = auto)
            }
        }
    }

    internal fun reloadKeys() {
        // Existing rows are matched by key id, so a reload keeps whatever else a row already holds
        // and swaps in only the fresh key. Keys gone from prefs drop out, and new keys start as a
        // plain KeyRow.
        val pingMap = _state.value.keys.associateBy { it.key.id }
        val active = prefs.activeKey
        val rows = prefs.savedKeys.map { k ->
            val existing = pingMap[k.id]
            existing?.copy(key = k) ?: KeyRow(key = k)
        }
        _state.value = _state.value.copy(
            keys = rows,
            activeKeyId = active?.id
        )
    }

    private fun maybeProvisionFreeTier() {
        // Each guard stops the request: an earlier attempt, one in progress, a saved free key, or
        // an active paid subscription. This matters because every metadata refresh calls this
        // method again.
        if (freeProvisionAttempted) return
        if (_state.value.freeProvisioning) return
        val hasFree = prefs.savedKeys.any { it.isFree }
        if (hasFree) return
        if (_state.value.paidActive) return
        // The flag is set before launching, so calls that arrive while the request runs do not
        // start another one.
        freeProvisionAttempted = true
        provisionFreeTier()
    }

    fun useFreeKey() {
        // Picks the first free key in saved order and does nothing when there is none.
        val free = prefs.savedKeys.firstOrNull { it.isFree } ?: return
        selectKey(free.id)
    }

    fun onPrivacyConsentGranted() {
        prefs.privacyConsentGiven = true
        maybeProvisionFreeTier()
    }

    fun retryFreeProvision() {
        // Ignores the once-only flag but still refuses while a request is running.
        if (_state.value.freeProvisioning) return
        provisionFreeTier()
    }

    private fun provisionFreeTier() {
        // Any earlier request is cancelled, and the error is cleared so the UI shows only the
        // provisioning state.
        freeProvisionJob?.cancel()
        _state.value = _state.value.copy(freeProvisioning = true, errorMessage = null)
        freeProvisionJob = viewModelScope.launch(Dispatchers.IO) {
            val client = FreeProvisionClient(getApplication())
            val outcome = client.provision()
            when (outcome) {
                is FreeProvisionClient.Outcome.Success -> {
                    val url = outcome.result.subscriptionUrl
                    withContext(Dispatchers.Main) {
                        ProvisionFreeTierAction(url, this@VpnViewModel).execute()
                    }
                    // The metadata is awaited on this IO coroutine; the server list load then runs
                    // as a coroutine of its own.
                    refreshSubscriptionMetaSync(url)
                    loadServersFromSubscription(url)
                }
                is FreeProvisionClient.Outcome.Failure -> {
                    withContext(Dispatchers.Main) {
                        // HTTP 403 gets a region-specific message. Every other failure uses the
                        // localized message that the client mapped from it.
                        val msg = if (outcome.httpCode == 403) {
                            "Сервис бесплатного доступа в вашем регионе недоступен. Доступен через VPN, оплатите промокод в Telegram-боте."
                        } else {
                            outcome.message
                        }
                        _state.value = _state.value.copy(
                            freeProvisioning = false,
                            errorMessage = msg,
                        )
                    }
                }
            }
        }
    }

    private fun startTrafficRefreshLoop() {
        trafficRefreshJob?.cancel()
        trafficRefreshJob = viewModelScope.launch(Dispatchers.IO) {
            // While connected with an http(s) subscription, the loop refreshes every 20 s;
            // otherwise it only rechecks every 10 s.
            while (isActive) {
                val subUrl = prefs.activeKey?.url
                val connected = _state.value.status == VpnStatus.CONNECTED
                if (connected && !subUrl.isNullOrBlank() && subUrl.startsWith("http")) {
                    refreshSubscriptionMetaSync(subUrl)
                    // Status is read again because it may have changed during the request. A total
                    // of 0 skips the limit check; with total 1000 and used 1000, the limit handler
                    // runs on Main.
                    val st = _state.value
                    if (st.status == VpnStatus.CONNECTED
                        && st.subscriptionTrafficTotal > 0L
                        && st.subscriptionTrafficUsed >= st.subscriptionTrafficTotal
                    ) {
                        withContext(Dispatchers.Main) { onTrafficLimitReached() }
                    }
                    delay(20_000)
                } else {
                    delay(10_000)
                }
            }
        }
    }

    fun saveKey(input: String): Boolean {
        // False is returned for input that does not parse, a key that is not Reality-ready, or a
        // key prefs refuses to add.
        val vlessKey = VlessKey.parse(input) ?: return false
        if (!vlessKey.isRealityReady) return false
        val savedKey = SavedKey.fromVlessKey(vlessKey)
        val added = prefs.addKey(savedKey) ?: return false
        reloadKeys()
        // The first ping runs in the background and its failures are ignored, so saving never
        // waits on the network.
        viewModelScope.launch {
            try {
                pingOne(added)
            } catch (_: Exception) { }
        }
        return true
    }

    /**
     * Returns null on success, or else the message to show.
     */
    suspend fun saveSubscription(url: String): String? {
        val trimmed = url.trim()
        // Only http and https URLs are accepted, in any letter case; any other input returns the
        // add-subscription prompt text as the error.
        if (!trimmed.startsWith("http://", ignoreCase = true)
            && !trimmed.startsWith("https://", ignoreCase = true)
        ) return getStrings().addSubPh
        // The new subscription becomes the active key, so any running or starting connection is
        // stopped first.
        if (_state.value.status == VpnStatus.CONNECTED || _state.value.status == VpnStatus.CONNECTING) {
            disconnect()
        }
        // An empty server and port 0 mark this key as a subscription for every later check here.
        val savedKey = SavedKey(
            id = UUID.randomUUID().toString(),
            url = trimmed,
            addedAt = System.currentTimeMillis(),
            remark = getStrings().labelSub,
            server = "",
            port = 0,
        )
        // A null from addKey is reported with the max-keys message, formatted with the cap.
        val added = prefs.addKey(savedKey)
            ?: return String.format(getStrings().maxKeysErrorFmt, PrefsManager.MAX_KEYS)
        prefs.activeKeyId = added.id
        // Switches to Main because callers of this suspend function may be on any dispatcher.
        withContext(Dispatchers.Main) { reloadKeys() }
        refreshSubscriptionMeta(trimmed)
        loadServersFromSubscription(trimmed)
        return null
    }

    fun selectKey(id: String) {
        // Only a switch to a different key stops a running or starting connection; reselecting the
        // active key leaves it as it is.
        if (id != _state.value.activeKeyId &&
            (_state.value.status == VpnStatus.CONNECTED || _state.value.status == VpnStatus.CONNECTING)) {
            disconnect()
        }
        // The id is stored even when no saved key matches it; the return below then skips all
        // loading.
        prefs.activeKeyId = id
        _state.value = _state.value.copy(activeKeyId = id)
        val key = prefs.savedKeys.firstOrNull { it.id == id } ?: return
        if (key.server.isBlank()) {
            refreshSubscriptionMeta(key.url)
            loadServersFromSubscription(key.url)
            // Pings only the servers already in state, since the new list arrives later from the
            // asynchronous load.
            if (_state.value.servers.isNotEmpty()) refreshServerPings()
        } else {
            // A single-server key has no server list or subscription details, so those of an
            // earlier subscription are cleared.
            clearSubscriptionDetails()
        }
    }

    /** Drops the subscription's title, expiry and traffic, and its server list. */
    private fun clearSubscriptionDetails() {
        _state.value = _state.value.copy(
            subscriptionTitle = null,
            subscriptionExpireAt = 0L,
            subscriptionTrafficTotal = 0L,
            subscriptionTrafficUsed = 0L,
        )
        serverRepo.clearServers()
    }

    fun removeKey(id: String) {
        // Only removing the active key while it is connected or connecting stops the VPN.
        val wasActive = id == _state.value.activeKeyId
        if (wasActive && (_state.value.status == VpnStatus.CONNECTED || _state.value.status == VpnStatus.CONNECTING)) {
            disconnect()
        }
        prefs.removeKey(id)
        // Keys are reloaded first, so the emptiness check below sees the list after removal.
        reloadKeys()
        // With no keys left, subscription metadata and servers are reset. Otherwise metadata is
        // refetched if the key prefs now reports as active is a subscription, and reset if not.
        if (_state.value.keys.isEmpty()) {
            clearSubscriptionDetails()
        } else {
            val newActive = prefs.activeKey
            if (newActive != null && newActive.server.isBlank()) {
                refreshSubscriptionMeta(newActive.url)
                loadServersFromSubscription(newActive.url)
            } else {
                // A single-server key now active keeps nothing of the removed subscription.
                selectKey(newActive!!.id)
            }
        }
    }

    fun removeKey() {
        // Removes whichever key is active and does nothing when none is.
        _state.value.activeKeyId?.let { removeKey(it) }
    }

    fun toggleVpn() {
        val status = _state.value.status
        // While connected or connecting, the toggle stops; otherwise it starts.
        if (status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING) {
            disconnect()
        } else {
            _state.value = _state.value.copy(errorMessage = null)
            val activeKey = prefs.activeKey
            // For a subscription, the metadata is fetched first so that expiry and traffic in
            // state are current when connecting goes on.
            if (activeKey != null && activeKey.server.isBlank()) {
                viewModelScope.launch(Dispatchers.IO) {
                    refreshSubscriptionMetaSync(activeKey.url)
                    withContext(Dispatchers.Main) {
                        connectFromToggle()
                    }
                }
            } else {
                connectFromToggle()
            }
        }
    }

    internal fun connect() {
        // Expiry is in seconds and is compared with the clock in milliseconds. For example,
        // expireAt 1_000_000 becomes 1_000_000_000 ms, which is already past, so the connection is
        // refused. A value of 0 means no expiry.
        val expireAt = _state.value.subscriptionExpireAt
        if (expireAt > 0 && expireAt * 1000 < System.currentTimeMillis()) {
            _state.value = _state.value.copy(
                status = VpnStatus.ERROR,
                errorMessage = "Срок действия подписки истёк. Продлите в Telegram-боте.",
            )
            return
        }
        val st = _state.value
        // A zero total skips this check; used 1000 against total 1000 is refused.
        if (st.subscriptionTrafficTotal > 0L &&
            st.subscriptionTrafficUsed >= st.subscriptionTrafficTotal
        ) {
            _state.value = st.copy(
                status = VpnStatus.ERROR,
                errorMessage = "Превышен лимит трафика. Продлите подписку в Telegram-боте.",
            )
            return
        }
        val activeKey = prefs.activeKey
        if (activeKey == null) {
            _state.value = _state.value.copy(status = VpnStatus.ERROR, errorMessage = "Сначала добавьте подписку")
            return
        }
        // Subscription keys resolve a server first; a single-server key passes its url straight to
        // the service.
        if (activeKey.server.isBlank()) {
            connectViaSubscription(activeKey.url)
            return
        }
        _state.value = _state.value.copy(status = VpnStatus.CONNECTING, errorMessage = null)
        launchVpnService(activeKey.url)
    }

    private fun refreshSubscriptionMeta(subUrl: String) {
        // A fire-and-forget wrapper for callers that must not suspend.
        viewModelScope.launch(Dispatchers.IO) {
            refreshSubscriptionMetaSync(subUrl)
        }
    }

    private suspend fun refreshSubscriptionMetaSync(subUrl: String) {
        var conn: java.net.HttpURLConnection? = null
        try {
            // A plain GET with the device headers, 8 s connect and read timeouts, and redirects
            // followed.
            conn = java.net.URL(subUrl).openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "EldaTix/Android")
            applyHwidHeaders(conn)
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            // A non-2xx response leaves state unchanged.
            if (conn.responseCode !in 200..299) { conn.disconnect(); return }
            // The body is read and discarded; only the response headers are used.
            try { conn.inputStream.bufferedReader().use { it.readText() } } catch (_: Exception) {}
            // The profile-title header is used first, and content-disposition only when it is
            // absent.
            val titleRaw = conn.getHeaderField("profile-title") ?: conn.getHeaderField("content-disposition")
            val title = titleRaw?.let { decodeBase64Title(it) }
            val userInfo = conn.getHeaderField("subscription-userinfo") ?: ""
            // Parses entries such as "upload=100; download=400; total=1000" into used 500 and
            // total 1000; expire is missing there, so it becomes 0. Values that are not numbers
            // become 0, and an empty header yields only an empty name.
            val params = userInfo.split(";").associate {
                val parts = it.trim().split("=", limit = 2)
                parts.getOrElse(0) { "" }.trim() to (parts.getOrElse(1) { "" }.trim().toLongOrNull() ?: 0L)
            }
            conn.disconnect()
            val total = params["total"] ?: 0L
            val used = (params["upload"] ?: 0L) + (params["download"] ?: 0L)
            withContext(Dispatchers.Main) {
                _state.value = _state.value.copy(
                    subscriptionTitle = title,
                    subscriptionExpireAt = params["expire"] ?: 0L,
                    subscriptionTrafficTotal = total,
                    subscriptionTrafficUsed = used,
                    subscriptionUrl = subUrl,
                )
                // Runs the free-tier check again now that state holds the fresh subscription
                // details.
                maybeProvisionFreeTier()
            }
            val active = prefs.activeKey
            // Traffic alerts only concern the free key, and they run on this IO coroutine.
            if (active != null && active.isFree) {
                evaluateFreeTrafficAlerts(total, used)
            }
        } catch (_: Exception) {
        } finally {
            // A failed request's connection is released too.
            conn?.disconnect()
        }
    }

    private fun evaluateFreeTrafficAlerts(total: Long, used: Long) {
        // A zero or negative total means there is nothing to measure.
        if (total <= 0L) return
        val remaining = (total - used).coerceAtLeast(0L)
        // The remaining share of traffic: total 1000 with used 960 gives 0.04.
        val threshold = remaining.toFloat() / total.toFloat()
        // Above 30% remaining, all flags are reset so the alerts can fire again after a top-up.
        // Between 25% and 30% nothing changes.
        if (threshold > 0.3f) {
            prefs.freeNotified25 = false
            prefs.freeNotified5 = false
            prefs.freeNotifiedEmpty = false
            return
        }
        val app = getApplication<Application>()
        // Only the most severe level that applies fires per call, and each one at most once until
        // the next reset. For example, used 800 of 1000 fires the 25% alert, and used past the
        // total clamps remaining to 0 and fires the exhausted alert.
        when {
            remaining <= 0L -> {
                if (!prefs.freeNotifiedEmpty) {
                    prefs.freeNotifiedEmpty = true
                    FreeTrafficNotifier.notifyExhausted(app)
                }
            }
            threshold <= 0.05f -> {
                if (!prefs.freeNotified5) {
                    prefs.freeNotified5 = true
                    FreeTrafficNotifier.notifyLow(app, 5)
                }
            }
            threshold <= 0.25f -> {
                if (!prefs.freeNotified25) {
                    prefs.freeNotified25 = true
                    FreeTrafficNotifier.notifyLow(app, 25)
                }
            }
        }
    }

    internal fun applyHwidHeaders(conn: java.net.HttpURLConnection) {
        val app = getApplication<Application>()
        // Device id, OS name and release, and manufacturer plus model, with the model string
        // trimmed when a part is empty.
        conn.setRequestProperty("x-hwid", com.eldatix.vpn.free.DeviceIdentity.androidId(app))
        conn.setRequestProperty("x-device-os", "Android")
        conn.setRequestProperty("x-ver-os", android.os.Build.VERSION.RELEASE ?: "")
        conn.setRequestProperty("x-device-model", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim())
    }

    // Titles arrive either base64-encoded (optionally prefixed with "base64:") or as plain text.
    private fun decodeBase64Title(raw: String): String? {
        val trimmed = raw.trim()
        // Blank header values give no title.
        if (trimmed.isBlank()) return null
        // The prefix is matched in any case, so "Base64:abc" decodes "abc".
        val encoded = if (trimmed.startsWith("base64:", ignoreCase = true)) trimmed.substringAfter(":").trim() else trimmed
        try {
            val decoded = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)
            val text = String(decoded, Charsets.UTF_8).trim()
            // A decode that gives readable text decides the result. Blank text, control characters
            // other than newline, CR and tab, or bytes that are not UTF-8 mean it was no base64.
            if (text.isNotBlank() && text.all { (it.code >= 32 && it != '\uFFFD') || it == '\n' || it == '\r' || it == '\t' })
                return text
        } catch (_: Exception) { }
        // This is reached when decoding throws or gives no readable text. Prefixed input then
        // yields null, and unprefixed input is returned as plain text.
        return if (trimmed.startsWith("base64:", ignoreCase = true)) null else trimmed
    }

    private fun connectViaSubscription(subUrl: String) {
        // A server already chosen in state is used directly, with no network request.
        val existingServer = _state.value.activeServer
        if (existingServer != null && existingServer.vlessUrl.isNotBlank()) {
            _state.value = _state.value.copy(status = VpnStatus.CONNECTING, errorMessage = null)
            launchVpnService(existingServer.vlessUrl)
            return
        }
        _state.value = _state.value.copy(status = VpnStatus.CONNECTING, errorMessage = null)
        viewModelScope.launch(Dispatchers.IO) {
            // Fetch errors and empty results are handled on Main by their actions, which leave the
            // coroutine without launching.
            val allKeys = try {
                fetchAllVlessKeys(subUrl)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { SubscriptionErrorAction(this@VpnViewModel, e).execute() }
                return@launch
            }
            if (allKeys.isEmpty()) {
                withContext(Dispatchers.Main) { NoServersErrorAction(this@VpnViewModel).execute() }
                return@launch
            }
            withContext(Dispatchers.Main) {
                _state.value = _state.value.copy(status = VpnStatus.CONNECTING)
                // The service takes one key: the subscription's first.
                LaunchFirstKeyAction(this@VpnViewModel, allKeys).execute()
            }
        }
    }

    private suspend fun fetchAllVlessKeys(subUrl: String): List<String> =
        withContext(Dispatchers.IO) {
            FetchVlessKeysAction(subUrl, this@VpnViewModel).execute()
        }

    private fun loadServersFromSubscription(subUrl: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed fetch is only logged, and the existing server list stays as it is.
            val allKeys = try { fetchAllVlessKeys(subUrl) } catch (e: Exception) {
                android.util.Log.e("EldaTix", "fetchAllVlessKeys failed", e)
                return@launch
            }
            android.util.Log.d("EldaTix", "Subscription returned ${allKeys.size} VLESS key(s)")
            // Keys that do not parse are skipped, but idx stays the key's position in the full
            // list, so a skipped key leaves a gap rather than shifting later indexes.
            val servers = allKeys.mapIndexedNotNull { idx, rawKey ->
                VlessKey.parse(rawKey)?.let { key ->
                    android.util.Log.d("EldaTix", "Key[$idx]: remark='${key.remark}' sni='${key.sni}' address='${key.address}'")
                    Server.fromVlessKey(key, idx).also { s ->
                        android.util.Log.d("EldaTix", "  -> name=${s.name} country=${s.countryCode}/${s.countryName}")
                    }
                }
            }
            withContext(Dispatchers.Main) {
                LoadServersAction(this@VpnViewModel, servers).execute()
            }
        }
    }

    internal fun launchVpnService(keyRaw: String) {
        val intent = Intent(getApplication(), VpnCore::class.java).apply {
            putExtra("vlessKey", keyRaw)
        }
        // Android requires a service started this way to enter the foreground shortly after it
        // starts.
        getApplication<Application>().startForegroundService(intent)
    }

    internal fun disconnect() {
        // Sends stop to the same service; state becomes DISCONNECTED only when the service reports
        // it through onStatusChanged.
        val intent = Intent(getApplication(), VpnCore::class.java).apply { putExtra("action", "stop") }
        getApplication<Application>().startService(intent)
    }

    fun clearLogs() {
        _state.value = _state.value.copy(logs = emptyList())
    }

    /**
     * Joins the messages one per line, oldest first.
     */
    fun getLogText(): String = _state.value.logs.joinToString("\n")

    /** Hands the logs to the system's share sheet; the status says whether there was anything to send. */
    fun reportIssue() {
        val s = getStrings()
        if (_state.value.logs.isEmpty()) {
            _state.value = _state.value.copy(issueStatus = s.setLogsEmpty)
            return
        }
        // The flag is set only while the chooser is being started; the result then replaces it in
        // issueStatus.
        _state.value = _state.value.copy(reportingIssue = true)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "EldaTix VPN logs")
            .putExtra(Intent.EXTRA_TEXT, getLogText())
        val status = try {
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            getApplication<Application>().startActivity(
                Intent.createChooser(send, s.setLogsSend).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            s.setLogsSend
        } catch (e: Exception) {
            "${s.statusError}: ${e.message}"
        }
        _state.value = _state.value.copy(reportingIssue = false, issueStatus = status)
    }

    fun consumeIssueStatus() {
        // The UI calls this after showing the status, so it is not shown twice.
        _state.value = _state.value.copy(issueStatus = null)
    }

    fun selectServer(serverId: String) {
        // Switching servers stops any connection and does not reconnect; the new id reaches state
        // through the repository's selectedServerId flow.
        val wasConnected = _state.value.status == VpnStatus.CONNECTED || _state.value.status == VpnStatus.CONNECTING
        if (wasConnected) disconnect()
        serverRepo.selectServer(serverId)
    }

    fun setAutoSelectServer(enabled: Boolean) {
        serverRepo.setAutoSelect(enabled)
    }

    fun refreshServerPings() {
        // A snapshot of the current list is pinged; starting a new sweep cancels any unfinished
        // one.
        val servers = _state.value.servers
        if (servers.isEmpty()) return
        serverPingRunJob?.cancel()
        serverPingRunJob = viewModelScope.launch(Dispatchers.IO) {
            pingAllServers(servers)
        }
    }

    private fun startKeyPingLoop() {
        keyPingJob?.cancel()
        keyPingJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // Each round reads the current keys and pings them one after another, so a round's
                // length adds to the 30 s wait.
                val keys = _state.value.keys.map { it.key }
                keys.forEach { pingOne(it) }
                delay(30_000)
            }
        }
    }

    private fun startServerPingLoop() {
        serverPingJob?.cancel()
        serverPingJob = viewModelScope.launch(Dispatchers.IO) {
            // The first sweep runs 1 s after start, and later sweeps every 30 s.
            delay(1000)
            refreshServerPings()
            while (isActive) {
                delay(30_000)
                refreshServerPings()
            }
        }
    }

    private suspend fun pingOne(key: SavedKey) {
        withContext(Dispatchers.IO) {
            PingOneAction(key, this@VpnViewModel).execute()
        }
    }

    /**
     * Measures the time a TCP connect takes, in milliseconds: 45_000_000 ns gives 45. A timeout or
     * any failure gives null, and the socket is closed either way.
     */
    internal fun measureTcpLatency(host: String, port: Int, timeoutMs: Int): Int? = try {
        val t0 = System.nanoTime()
        java.net.Socket().use { socket ->
            socket.connect(java.net.InetSocketAddress(host, port), timeoutMs)
        }
        ((System.nanoTime() - t0) / 1_000_000).toInt()
    } catch (_: Exception) {
        null
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling each loop stops its work before the service callbacks are detached below.
        keyPingJob?.cancel()
        serverPingJob?.cancel()
        serverPingRunJob?.cancel()
        trafficRefreshJob?.cancel()
        freeProvisionJob?.cancel()
        // The service's callbacks would keep this cleared view model and its updates alive.
        VpnCore.onStatusChanged = null
        VpnCore.onLogMessage = null
        VpnCore.onError = null
    }
}
