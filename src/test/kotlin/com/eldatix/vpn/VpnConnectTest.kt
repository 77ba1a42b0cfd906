/*
 * Drives MainActivity through Compose under Robolectric and plays the system's part by hand: it
 * returns the VPN permission result, builds VpnCore from the intent the app started, and delivers
 * the notification's broadcast. VpnCore.isRunning and the companion fields of
 * ShadowVpnServiceBuilder (disallowed, onEstablished) are shared static state, so a test clears or
 * resets them around its own use. The library directory set before each test points at the proxy
 * binary; errorsReachTheScreen swaps it for temporary folders and then restores it.
 * SubscriptionServer reads its data file on every request, so rewriting the file mid-test changes
 * what the next fetch returns.
 */
package com.eldatix.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.eldatix.vpn.data.PrefsManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.printToString
import com.eldatix.vpn.host.ShadowVpnServiceBuilder
import com.eldatix.vpn.host.SubscriptionServer
import com.eldatix.vpn.i18n.stringsFor
import com.eldatix.vpn.service.VpnCore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** A user connects from the VPN tab and disconnects from the notification; the host plays the system's part. */
@RunWith(RobolectricTestRunner::class)
// A narrow screen: on wider ones the add-key dialog relayouts without end under the test host.
@Config(qualifiers = "w320dp-h760dp", shadows = [ShadowVpnServiceBuilder::class])
class VpnConnectTest {
    /**
     * This rule is not annotated itself. JUnit reaches it only through
     * withFreshViewModels(compose) on the next line, so the activity is launched inside that rule.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = withFreshViewModels(compose)
    private val s = stringsFor("en")
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the empty and fake library directories and the subscription data files. All of them
     * are deleted after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Runs before every test, and errorsReachTheScreen calls it again to restore the directory
     * after pointing it elsewhere.
     */
    @Before
    fun installProxyBinary() {
        // As the Android installer would: the app's native libraries are the stand-ins in stubs/xray.
        app.applicationInfo.nativeLibraryDir = File("stubs/xray").absolutePath
    }

    @Test
    fun connectThenDisconnectFromTheNotification() {
        // One bypass app is installed, one is not.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.bank" })
        // The assertion after connecting expects the app's own package followed by only the bank.
        // The absent package is dropped because the shadow builder's getPackageInfo call throws
        // before the name is recorded.
        PrefsManager(app).disallowedApps = setOf("com.example.bank", "com.example.absent")
        // The list lives in a companion object and is not reset per connection, so it is emptied
        // before this connection is counted.
        ShadowVpnServiceBuilder.disallowed.clear()
        compose.onNodeWithText(s.onbAccept).performClick()
        compose.tab(s.tabSub)
        compose.paste(REALITY_KEY)
        // "Frankfurt" is the name after # in REALITY_KEY. Seeing it shows the key was parsed and
        // listed.
        compose.waitFor("Frankfurt")
        compose.tab(s.tabVpn)
        compose.onNodeWithContentDescription("VPN").performClick()

        // The system's VPN permission dialog, granted.
        lateinit var activity: MainActivity
        compose.activityRule.scenario.onActivity { activity = it }
        // Pops started-for-result activities until one is not the notification permission request.
        // If the queue runs dry first, first() throws NoSuchElementException.
        val permission = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS } // not the notification permission
        // Returning RESULT_OK plays the user's grant, after which the app starts VpnCore.
        // Robolectric only records that start, so the next line builds the service by hand from
        // the recorded intent.
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        val service = Robolectric.buildService(VpnCore::class.java, shadowOf(app).nextStartedService).create()
        // The flags are 0 and the start id is 1; each later intent delivered to the same service
        // gets the next id.
        service.startCommand(0, 1)
        // Polls the static flag, allowing up to 20 s.
        compose.waitUntil(20_000) { VpnCore.isRunning }
        compose.waitUntil(5_000) { compose.onAllNodesWithText(s.statusConnected).fetchSemanticsNodes().isNotEmpty() }
        // The app's own package comes first, then the one installed bypass app.
        assertEquals(listOf(app.packageName, "com.example.bank"), ShadowVpnServiceBuilder.disallowed)

        val nm = app.getSystemService(NotificationManager::class.java)!!
        // single() also asserts there is exactly one notification; zero or several would throw.
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals(s.btnConnected, notification.extras.getString(Notification.EXTRA_TEXT))
        val disconnect = notification.actions.single()
        assertEquals(s.btnDisconnect, disconnect.title)

        // The system delivers the action's broadcast to the receiver that it names.
        val broadcast = shadowOf(disconnect.actionIntent).savedIntent
        (Class.forName(broadcast.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, broadcast)
        // Runs the work the receiver posted to the main thread, which must happen before the app's
        // stop intent can be read on the next line.
        shadowOf(Looper.getMainLooper()).idle()
        // Delivers that stop intent to the same service instance with the next start id.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(VpnCore.isRunning)
        // Disconnecting from the notification also closes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun errorsReachTheScreen() {
        compose.onNodeWithText(s.onbAccept).performClick()
        compose.waitFor(s.subServer) // the free access's request has failed: no server answers here
        // Each call builds a new VpnCore, while isRunning stays static across instances. The
        // vlessKey extra is added only for a non-null key, and the controller is returned so later
        // intents can reach the same instance.
        fun start(key: String?) = Robolectric.buildService(VpnCore::class.java, Intent().apply { key?.let { putExtra("vlessKey", it) } })
            .create().startCommand(0, 1)
        // A missing key, an unparsable one, and a key with security=tls instead of reality each
        // give their own message.
        start(null)
        compose.waitFor(s.errKeyNotSet)
        start("vless://not-a-key")
        compose.waitFor(s.errKeyInvalid)
        start(REALITY_KEY.replace("security=reality", "security=tls"))
        compose.waitFor(s.errKeyNoReality)

        // An empty folder has no libxray.so, so the start fails before any process runs.
        app.applicationInfo.nativeLibraryDir = tmp.newFolder().path
        start(REALITY_KEY)
        compose.waitFor("Xray binary not found", substring = true)
        // The file exists and is executable but exits with status 1 at once, so the failure shows
        // as a server that does not answer.
        app.applicationInfo.nativeLibraryDir = tmp.newFolder().path.also {
            File(it, "libxray.so").apply { writeText("#!/bin/sh\nexit 1\n"); setExecutable(true) }
        }
        start(REALITY_KEY)
        compose.waitFor("Сервер не отвечает", substring = true) // the binary died on startup

        installProxyBinary()
        val running = start(REALITY_KEY)
        // The second start id reaches the same instance before isRunning turns true; the one after
        // that arrives once it is running. Both must report errAlreadyConnected.
        running.startCommand(0, 2) // tapped again while the first connection still starts
        compose.waitFor(s.errAlreadyConnected)
        compose.waitUntil(20_000) { VpnCore.isRunning }
        running.startCommand(0, 3)
        compose.waitFor(s.errAlreadyConnected)
        // Ends this connection before the next scenario builds its own service.
        running.destroy()

        // Stopped while starting, once the tunnel is open: nothing is left running.
        val log = File(app.filesDir, "vpn_log.txt")
        val stopped = Robolectric.buildService(VpnCore::class.java, Intent().putExtra("vlessKey", REALITY_KEY)).create()
        // Runs inside the shadow's establish(), once the TUN descriptor exists. It calls
        // onStartCommand on the service object directly, with a stop action and start id 2.
        ShadowVpnServiceBuilder.onEstablished = { stopped.get().onStartCommand(Intent().putExtra("action", "stop"), 0, 2) }
        stopped.startCommand(0, 1)
        // Waits for either "[OK]" or at least two "[STOP] Done" entries. For example, "x[STOP]
        // Done y[STOP] Done" splits into 3 parts, which is more than 2.
        compose.waitUntil(20_000) { log.readText().let { "[OK]" in it || it.split("[STOP] Done").size > 2 } }
        // Cleared so that no later establish() stops its connection.
        ShadowVpnServiceBuilder.onEstablished = null
        assertFalse(VpnCore.isRunning)

        // A subscription whose expiry has passed, then one whose traffic is used up.
        val data = tmp.newFile().apply { writeText(subscription(expiresInDays = -1, used = 0)) }
        SubscriptionServer(data).use { server ->
            ShadowVpnService.setPrepareResult(null)
            compose.tab(s.tabSub)
            compose.paste(server.url("/sub"))
            compose.tab(s.tabVpn)
            compose.onNodeWithContentDescription("VPN").performClick()
            compose.waitFor("Срок действия подписки истёк", substring = true)
            // A download of 1000 against a total of 1000 means the traffic is used up; the server
            // reads this on the next fetch.
            data.writeText(subscription(expiresInDays = 30, used = 1000))
            compose.onNodeWithContentDescription("VPN").performClick()
            compose.waitFor("Превышен лимит трафика", substring = true)

            // A plain key chosen after the used-up subscription connects.
            compose.tab(s.tabSub)
            // SOLO_KEY differs from REALITY_KEY only in its name, so it is told apart on screen as
            // "Solo".
            compose.paste(SOLO_KEY)
            compose.waitFor("Solo").performClick()
            compose.tab(s.tabVpn)
            compose.onNodeWithContentDescription("VPN").performClick()
            assertEquals(SOLO_KEY, shadowOf(app).nextStartedService.getStringExtra("vlessKey"))
        }
    }

    @Test
    fun trafficUsedUpWhileConnectedThenSubscriptionRemoved() {
        ShadowVpnService.setPrepareResult(null)
        val data = tmp.newFile().apply { writeText(subscription(expiresInDays = 30, used = 0)) }
        SubscriptionServer(data).use { server ->
            compose.onNodeWithText(s.onbAccept).performClick()
            compose.waitFor(s.subServer)
            compose.tab(s.tabSub)
            compose.paste(SOLO_KEY)
            compose.paste(server.url("/sub"))
            compose.tab(s.tabVpn)
            compose.onNodeWithContentDescription("VPN").performClick()
            // Compose is idled on each poll, and the intent is only peeked at, so the next line
            // can still take it.
            compose.waitUntil(10_000) { compose.waitForIdle(); shadowOf(app).peekNextStartedService() != null }
            val service = Robolectric.buildService(VpnCore::class.java, shadowOf(app).nextStartedService).create()
            // The traffic runs out as the tunnel comes up: the first poll (every 10 s) once connected stops it.
            data.writeText(subscription(expiresInDays = 30, used = 1000))
            service.startCommand(0, 1)
            compose.waitUntil(20_000) { VpnCore.isRunning }
            compose.waitFor(s.limitHit)
            // The app itself asks the service to stop, with action "stop", after hitting the
            // limit.
            val stop = shadowOf(app).nextStartedService
            assertEquals("stop", stop.getStringExtra("action"))
            service.withIntent(stop).startCommand(0, 2)
            assertFalse(VpnCore.isRunning)

            // The used-up subscription deleted, the plain key left connects.
            compose.tab(s.tabSub)
            // Matches only the delete button under the node that shows the subscription's title
            // "Paid", so the plain key's own delete button is left alone.
            compose.onNode(hasContentDescription(s.delete) and hasAnyAncestor(hasText("Paid", substring = true))).performClick()
            compose.tab(s.tabVpn)
            compose.onNodeWithContentDescription("VPN").performClick()
            assertEquals(SOLO_KEY, shadowOf(app).nextStartedService.getStringExtra("vlessKey"))
        }
    }

    /**
     * Builds the server's data for the path "/sub". The used value becomes the download count
     * against a total of 1000, so 1000 means used up, and upload is omitted, which the server
     * reads as 0.
     */
    private fun subscription(expiresInDays: Int, used: Long) =
        """{"/sub": {"title": "Paid", "download": $used, "total": 1000, "expiresInDays": $expiresInDays, "keys": ["$REALITY_KEY"]}}"""

    companion object {
        const val REALITY_KEY = "vless://0f8a8e2c-6a56-4c1e-9a43-2f6f0d1e7b11@127.0.0.1:443" +
            "?security=reality&sni=example.com&fp=chrome&pbk=J7pOqCq0bJ9kKq5p&sid=6ba85179&type=tcp" +
            "&flow=xtls-rprx-vision#Frankfurt"
        val SOLO_KEY = REALITY_KEY.replace("#Frankfurt", "#Solo")
    }
}
