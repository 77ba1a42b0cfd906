/*
 * Runs a VPN as an Android foreground service. It chains two engines: an Xray child process, which
 * serves a SOCKS5 proxy on loopback port 10808 and forwards to the VLESS/Reality server, and the
 * Cymetix engine, which turns IP packets from the TUN interface into connections through that
 * proxy. onStartCommand checks the key and hands startVpn to a worker thread. startVpn then writes
 * the config, waits for the proxy, builds the TUN, starts Cymetix and a reader thread, and only
 * then marks the service running. stopVpn undoes all of this, and its lock orders it against the
 * end of startup.
 */
package com.eldatix.vpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.eldatix.vpn.R
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.data.VlessKey
import com.eldatix.vpn.i18n.Strings
import com.eldatix.vpn.i18n.stringsFor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import cymetix.LogService
import cymetix.PacketFlow
import cymetix.QuerySpeed
import cymetix.Cymetix

class VpnCore : VpnService() {

    /**
     * Reads the language from PrefsManager on every call, so a language change shows up in the
     * next message or notification.
     */
    private fun getStrings(): Strings = stringsFor(PrefsManager(this).language)

    companion object {
        private const val TAG = "VpnCore"
        private const val CHANNEL_ID = "vpn_channel"
        private const val NOTIF_ID = 1
        private const val TUN_MTU = 1420
        private const val PRIVATE_VLAN4 = "10.255.0.1"

        // Set only at the end of a full startup and cleared by stopVpn. It is read from other
        // threads and components, hence volatile.
        @Volatile var isRunning = false
            private set

        // These static callbacks are invoked from the startup thread, the xray-log thread and the
        // main thread, so listeners must not assume the UI thread.
        var onStatusChanged: ((Boolean) -> Unit)? = null
        var onError: ((String) -> Unit)? = null
        var onLogMessage: ((String) -> Unit)? = null

        // Stays null until onCreate runs, so earlier log calls reach only logcat and onLogMessage.
        private var logFile: File? = null

        // Produces lines like "[hh:mm:ss] msg". A failed file append is ignored, so logging never
        // breaks the caller.
        fun log(msg: String) {
            val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            val line = "[$ts] $msg"
            Log.d(TAG, line)
            try { logFile?.appendText("$line\n") } catch (_: Exception) {}
            onLogMessage?.invoke(line)
        }
    }

    /**
     * Set on the main thread before the startup thread starts and cleared by stopVpn. It ends the
     * TUN read loop and stops failures that follow a stop from being reported.
     */
    @Volatile private var active = false
    /**
     * Zero means not connected; buildNotification uses the same zero test to choose the layout
     * without a timer.
     */
    @Volatile private var connectedSinceMs = 0L
    /**
     * Only becomes true after Cymetix.startV2Ray returns, so stopVpn never stops an engine that
     * never started.
     */
    @Volatile private var cymetixStarted = false
    /**
     * These four resources are created by startVpn and released, then nulled, only by stopVpn.
     */
    private var xrayProcess: Process? = null
    private var vpnInterface: ParcelFileDescriptor? = null
    private var tunOutput: FileOutputStream? = null
    private var tunReaderThread: Thread? = null

    /**
     * The channel has to exist before startForeground posts to CHANNEL_ID.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        logFile = File(filesDir, "vpn_log.txt")
    }

    /**
     * A stop intent always wins. A connect that arrives while active or isRunning is set is
     * refused, and the running session is left as it is.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getStringExtra("action") == "stop") {
            stopVpn()
            stopSelf()
            return START_NOT_STICKY
        }

        if (active || isRunning) {
            log("[ERR] [E06] Connect requested while already connected — ignoring")
            onError?.invoke(getStrings().errAlreadyConnected)
            return START_STICKY
        }

        // Foreground is entered before the key is checked, so each failure path below undoes it
        // with stopForeground before stopSelf.
        startForeground(NOTIF_ID, buildNotification(getStrings().btnConnecting))

        val keyStr = intent?.getStringExtra("vlessKey")
        if (keyStr == null) {
            log("[ERR] [E05] No VLESS key provided")
            onError?.invoke(getStrings().errKeyNotSet)
            onStatusChanged?.invoke(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        val key = VlessKey.parse(keyStr)
        if (key == null) {
            log("[ERR] [E05] Invalid VLESS key format")
            onError?.invoke(getStrings().errKeyInvalid)
            onStatusChanged?.invoke(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        if (!key.isRealityReady) {
            log("[ERR] [E05] VLESS key is missing Reality parameters")
            onError?.invoke(getStrings().errKeyNoReality)
            onStatusChanged?.invoke(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Overwrites the log file, so it holds only the current session.
        logFile?.writeText("=== Session ${Date()} ===\n")

        // Active from here on, so a connect requested while this one starts is refused above.
        active = true
        // startVpn blocks for up to ten seconds while it polls for the proxy, so it runs off the
        // main thread.
        Thread {
            try {
                startVpn(key)
            } catch (e: Exception) {
                val type = e.javaClass.simpleName
                log("[FATAL] $type: ${e.message}")

                val msg = e.message ?: ""
                // Message substrings are tested in order. "VPN permission denied" takes the first
                // branch, "Xray died on startup" and "SOCKS5 not listening after 10s" take the
                // second, and "Xray binary not found" falls through to the generic message.
                val friendly = when {
                    msg.contains("permission", true) ->
                        "Выдайте разрешение VPN и попробуйте снова"
                    msg.contains("SOCKS5", true) || msg.contains("died", true) ->
                        "Сервер не отвечает. Возможно, исчерпан трафик или ключ недействителен."
                    msg.contains("refused", true) || msg.contains("timeout", true) ->
                        "Сервер недоступен. Проверьте интернет или попробуйте позже."
                    else -> "Ошибка VPN: $msg"
                }
                // After a stop the failure is the stop's doing, not an error to show.
                if (active) onError?.invoke(friendly)
                onStatusChanged?.invoke(false)
                stopVpn()
                stopSelf()
            }
        }.start()

        // A restart by the system hands this intent, with its key, back to the service.
        return START_REDELIVER_INTENT
    }

    /**
     * Each step throws on failure, and the catch in onStartCommand turns that into stopVpn. The
     * order matters: the proxy must listen before Cymetix points at it, and the TUN must exist
     * before packets are read.
     */
    private fun startVpn(key: VlessKey) {
        val addr = key.address
        val port = key.port

        // The binary is looked up under a .so name in the app's native library directory.
        val xrayExe = File(applicationInfo.nativeLibraryDir, "libxray.so")
        log("[1] Xray: exists=${xrayExe.exists()}, size=${xrayExe.length()}")
        if (!xrayExe.exists()) throw RuntimeException("Xray binary not found")

        log("[2] Extracting geo data...")
        // Both files are copied only when missing or empty.
        extractAsset("bin/geoip.dat", "geoip.dat")
        extractAsset("bin/geosite.dat", "geosite.dat")

        log("[3] Generating Xray config...")
        val configFile = File(filesDir, "config.json")
        val configStr = buildXrayConfig(key)
        configFile.writeText(configStr)
        log("[3] Config ready (${configStr.length} chars)")

        log("[4] Starting Xray...")
        val pb = ProcessBuilder(xrayExe.absolutePath, "run", "-c", configFile.absolutePath)
            .directory(filesDir)
            .redirectErrorStream(true)
        // Tells Xray where to find geoip.dat and geosite.dat, the files extracted above.
        pb.environment()["XRAY_LOCATION_ASSET"] = filesDir.absolutePath
        xrayProcess = pb.start()
        // Merged stdout and stderr are drained into the log, so a full pipe cannot stall the
        // child.
        startProcessLogReader(xrayProcess!!)

        log("[5] Waiting for SOCKS5 on 10808...")
        var socksReady = false
        // Up to 20 tries at 500 ms intervals, about ten seconds. Each try first checks that Xray
        // is still alive. The logged figure is i*500, so success on the third try logs 1500ms.
        for (i in 1..20) {
            val p = xrayProcess
            if (p == null || !p.isAlive) throw RuntimeException("Xray died on startup")
            try {
                Socket("127.0.0.1", 10808).close()
                socksReady = true
                log("[5] SOCKS5 ready (${i * 500}ms)")
                break
            } catch (_: Exception) { Thread.sleep(500) }
        }
        if (!socksReady) throw RuntimeException("SOCKS5 not listening after 10s")

        log("[6] Creating TUN...")
        // The whole IPv4 space is routed into a /24 tunnel. The app's own package is excluded, and
        // this also covers the Xray child, which runs under the same UID, so its server connection
        // does not loop back through the tunnel.
        val builder = Builder()
            .setSession("EldaTix VPN")
            .setMtu(TUN_MTU)
            .addAddress(PRIVATE_VLAN4, 24)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("8.8.8.8")
            .addDnsServer("1.1.1.1")
            // Always keep our own app outside the tunnel.
            .addDisallowedApplication(packageName)
        // Apps chosen by the user are excluded from the tunnel so they connect directly.
        val disallowedApps = PrefsManager(this).disallowedApps
        var bypassOk = 0
        for (pkg in disallowedApps) {
            // The app's own package is already excluded above, so it is skipped here and left out
            // of the count.
            if (pkg == packageName) continue
            try {
                // Packages that are not installed throw and are not counted. With three saved
                // entries and one uninstalled, the log reads "2/3".
                builder.addDisallowedApplication(pkg)
                bypassOk++
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        log("[6] Bypass: $bypassOk/${disallowedApps.size} apps routed outside VPN")
        // establish returns null without VPN permission. The message contains "permission", which
        // selects the matching user-facing text.
        vpnInterface = builder.establish() ?: throw RuntimeException("VPN permission denied")

        val fd = vpnInterface!!.fd
        log("[6] TUN established fd=$fd")
        // Shared with writePacket; it is closed and nulled by stopVpn.
        tunOutput = FileOutputStream(vpnInterface!!.fileDescriptor)

        // Build cymetix config
        val cymetixConfig = buildCymetixConfig()
        // The port 10808 in this config must match the inbound port in buildXrayConfig and the one
        // polled above.
        val configBytes = cymetixConfig.toByteArray(Charsets.UTF_8)

        log("[7] Starting cymetix...")
        var pktIn = 0L
        var pktOut = 0L

        // Start V2Ray cymetix engine
        Cymetix.startV2Ray(
            // PacketFlow: called when cymetix has an IP packet to write BACK to TUN
            object : PacketFlow {
                // Writes are serialized on the stream, so packets from concurrent calls never
                // interleave. A write that fails after stop is not logged.
                override fun writePacket(pkt: ByteArray?) {
                    if (pkt == null) return
                    pktOut++
                    try {
                        val out = tunOutput ?: return
                        synchronized(out) { out.write(pkt) }
                    } catch (e: Exception) {
                        if (active) Log.w(TAG, "writePacket: ${e.message}")
                    }
                }
            },
            // VpnService: protect sockets from routing through TUN
            object : cymetix.VpnService {
                // Marks the engine's socket so it bypasses the tunnel; the Long descriptor is
                // narrowed to the Int the platform expects.
                override fun protect(fd: Long): Boolean = this@VpnCore.protect(fd.toInt())
            },
            // LogService: forward cymetix logs
            object : LogService {
                override fun writeLog(msg: String?) {
                    if (msg != null) Log.d(TAG, "[t2s] $msg")
                }
            },
            // QuerySpeed: traffic stats (ignore)
            object : QuerySpeed {
                override fun updateTraffic(up: Long, down: Long) {}
            },
            configBytes,
            filesDir.absolutePath
        )
        // Stays false if startV2Ray throws.
        cymetixStarted = true
        log("[7] cymetix started")

        // TUN reader: read IP packets from TUN and feed to cymetix
        tunReaderThread = Thread {
            // The buffer holds one packet of up to MTU bytes. It is reused, so each packet is
            // copied to its exact length before it is handed on.
            val buf = ByteArray(TUN_MTU)
            try {
                val input = FileInputStream(vpnInterface!!.fileDescriptor)
                // stopVpn clears active and closes the interface, which makes the blocking read
                // throw. That error is then not logged because active is false.
                while (active) {
                    val len = input.read(buf)
                    if (len <= 0) continue
                    pktIn++
                    Cymetix.inputPacket(buf.copyOf(len))
                }
            } catch (e: Exception) {
                if (active) log("[TUN] Error: ${e.message}")
            }
        }.apply { isDaemon = true; name = "tun-reader" }
        tunReaderThread!!.start()

        // A stop that came while this was starting has run already: what started since stops too.
        synchronized(this) {
            if (!active) return stopVpn()
            isRunning = true
            connectedSinceMs = System.currentTimeMillis()
            updateNotification(getStrings().btnConnected, connectedSinceMs)
            onStatusChanged?.invoke(true)
        }
        log("[OK] VPN connected — $addr:$port")
    }

    /**
     * Builds the Xray config as JSON indented by two spaces. A blank flow becomes
     * "xtls-rprx-vision" and a blank network becomes "tcp"; the Reality fields are copied from the
     * key unchanged.
     */
    private fun buildXrayConfig(key: VlessKey): String {
        return JSONObject().apply {
            put("log", JSONObject().put("loglevel", "warning"))
            put("dns", JSONObject().apply {
                put("servers", org.json.JSONArray().apply {
                    put("tcp://8.8.8.8")
                    put("tcp://1.1.1.1")
                })
                // Only IPv4 answers are requested, which matches the IPv4-only routes of the TUN.
                put("queryStrategy", "UseIPv4")
            })
            put("inbounds", org.json.JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "socks-in")
                    put("port", 10808)
                    put("listen", "127.0.0.1")
                    put("protocol", "socks")
                    put("settings", JSONObject().put("auth", "noauth").put("udp", true))
                    put("sniffing", JSONObject().apply {
                        put("enabled", true)
                        put("destOverride", org.json.JSONArray().apply {
                            put("http")
                            put("tls")
                            put("quic")
                        })
                        // With routeOnly, sniffed domains are used for routing decisions only and
                        // do not replace the destination address.
                        put("routeOnly", true)
                    })
                })
            })
            put("outbounds", org.json.JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "proxy")
                    put("protocol", "vless")
                    put("settings", JSONObject().put("vnext", org.json.JSONArray().apply {
                        put(JSONObject().apply {
                            put("address", key.address)
                            put("port", key.port)
                            put("users", org.json.JSONArray().apply {
                                put(JSONObject().apply {
                                    put("id", key.uuid)
                                    put("encryption", "none")
                                    put("flow", key.flow.ifBlank { "xtls-rprx-vision" })
                                })
                            })
                        })
                    }))
                    put("streamSettings", JSONObject().apply {
                        put("network", key.network.ifBlank { "tcp" })
                        put("security", "reality")
                        put("realitySettings", JSONObject().apply {
                            put("serverName", key.sni)
                            put("fingerprint", key.fingerprint)
                            put("publicKey", key.publicKey)
                            put("shortId", key.shortId)
                        })
                    })
                })
                put(JSONObject().apply {
                    put("tag", "direct")
                    put("protocol", "freedom")
                    put("settings", JSONObject())
                })
                put(JSONObject().apply {
                    put("tag", "dns-out")
                    put("protocol", "dns")
                    put("settings", JSONObject())
                })
                put(JSONObject().apply {
                    put("tag", "block")
                    put("protocol", "blackhole")
                    put("settings", JSONObject())
                })
            })
            put("routing", JSONObject().apply {
                // When no domain rule matches, Xray resolves the domain and tries the IP rules
                // again.
                put("domainStrategy", "IPIfNonMatch")
                // The first matching rule wins. DNS on port 53 from the SOCKS inbound goes to
                // dns-out, UDP to port 443 is blackholed, then a geosite list and a fixed address
                // list go to proxy, private addresses go direct, and everything else is proxied.
                put("rules", org.json.JSONArray().apply {
                    put(JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", org.json.JSONArray().put("socks-in"))
                        put("port", "53")
                        put("outboundTag", "dns-out")
                    })
                    put(JSONObject().apply {
                        put("type", "field")
                        put("port", "443")
                        put("network", "udp")
                        put("outboundTag", "block")
                    })
                    put(JSONObject().apply {
                        put("type", "field")
                        put("domain", org.json.JSONArray().put("geosite:telegram"))
                        put("outboundTag", "proxy")
                    })
                    put(JSONObject().apply {
                        put("type", "field")
                        put("ip", org.json.JSONArray().apply {
                            put("91.108.4.0/22")
                            put("91.108.8.0/22")
                            put("91.108.12.0/22")
                            put("91.108.16.0/22")
                            put("91.108.20.0/22")
                            put("91.108.56.0/22")
                            put("95.161.64.0/20")
                            put("109.239.140.0/24")
                            put("149.154.160.0/20")
                            put("185.76.151.0/24")
                        })
                        put("outboundTag", "proxy")
                    })
                    put(JSONObject().apply {
                        put("type", "field")
                        put("ip", org.json.JSONArray().put("geoip:private"))
                        put("outboundTag", "direct")
                    })
                    put(JSONObject().apply {
                        put("type", "field")
                        put("network", "tcp,udp")
                        put("outboundTag", "proxy")
                    })
                })
            })
        }.toString(2)
    }

    /**
     * A single SOCKS outbound to the local Xray inbound, so every packet Cymetix takes from the
     * TUN goes through Xray.
     */
    private fun buildCymetixConfig(): String {
        // Minimal V2Ray outbound config: all traffic goes through local SOCKS5 (xray)
        return JSONObject().apply {
            put("outbounds", org.json.JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "proxy")
                    put("protocol", "socks")
                    put("settings", JSONObject().put("servers", org.json.JSONArray().apply {
                        put(JSONObject().apply {
                            put("address", "127.0.0.1")
                            put("port", 10808)
                        })
                    }))
                })
            })
        }.toString()
    }

    /**
     * Flags are cleared first, so the reader loop and the startup catch see the stop before
     * resources close. Fields are nulled as they are released, so a second call only repeats the
     * resets, the callback and the log lines.
     */
    @Synchronized
    fun stopVpn() {
        log("[STOP] Stopping VPN...")
        active = false
        isRunning = false
        connectedSinceMs = 0L
        onStatusChanged?.invoke(false)

        if (cymetixStarted) {
            // Throwable is caught, so an error from the engine does not stop the rest of the
            // teardown.
            try { Cymetix.stopV2Ray() } catch (_: Throwable) {}
            cymetixStarted = false
        }

        tunReaderThread?.interrupt()
        tunReaderThread = null
        try { tunOutput?.close() } catch (_: Exception) {}
        tunOutput = null
        try { vpnInterface?.close() } catch (_: Exception) {}
        vpnInterface = null

        // Xray gets up to three seconds to exit after destroy and is killed forcibly if it is
        // still alive.
        xrayProcess?.let { p ->
            p.destroy()
            try { p.waitFor(3, TimeUnit.SECONDS) } catch (_: Exception) {}
            if (p.isAlive) p.destroyForcibly()
        }
        xrayProcess = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        log("[STOP] Done")
    }

    /**
     * The loop ends at end of stream when Xray exits, and the daemon thread then finishes.
     */
    private fun startProcessLogReader(process: Process) {
        Thread {
            try {
                process.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                    log("[Xray] $line")
                }
            } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "xray-log" }.start()
    }

    private fun extractAsset(assetName: String, outName: String) {
        val outFile = File(filesDir, outName)
        // An existing non-empty file is kept, even if the packaged asset differs.
        if (outFile.exists() && outFile.length() > 0) return
        assets.open(assetName).use { input ->
            outFile.outputStream().use { out -> input.copyTo(out) }
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, "VPN Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "EldaTix VPN connection status" }
        // Low importance keeps the ongoing status notification silent.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * A positive connectedSince adds a running timer from that time and a Disconnect action.
     * Otherwise the notification shows no time at all.
     */
    private fun buildNotification(text: String, connectedSince: Long = 0L): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("EldaTix VPN")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        if (connectedSince > 0) {
            builder.setWhen(connectedSince)
                .setShowWhen(true)
                .setUsesChronometer(true)

            val stopIntent = Intent(this, VpnStopReceiver::class.java)
                .setAction(VpnStopReceiver.ACTION_STOP_AND_CLOSE)
                .setPackage(packageName)
            // Request code 1 keeps this broadcast intent apart from the activity intent created
            // with code 0.
            val disconnectPi = PendingIntent.getBroadcast(
                this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(R.drawable.ic_vpn, getStrings().btnDisconnect, disconnectPi)
        } else {
            builder.setShowWhen(false).setUsesChronometer(false)
        }

        return builder.build()
    }

    /**
     * Reposting under NOTIF_ID replaces the notification shown by startForeground.
     */
    private fun updateNotification(text: String, connectedSince: Long) {
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIF_ID, buildNotification(text, connectedSince))
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Called by the platform when the VPN permission is withdrawn or another VPN takes over. The
     * service stops itself as well as the tunnel.
     */
    override fun onRevoke() {
        stopVpn()
        stopSelf()
    }
}
