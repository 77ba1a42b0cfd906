/*
 * Tests the keys tab end to end. Keys are pasted into the add dialog, and subscriptions are served
 * by SubscriptionServer from JSON written into a temp folder. Pings go either to a local listening
 * socket or to a port that was just closed. Each test first calls start(), which accepts consent,
 * waits for the subServer toast and opens the keys tab. A second class checks how PrefsManager
 * migrates settings written straight into eldatix_prefs.
 */
package com.eldatix.vpn

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.data.SavedKey
import com.eldatix.vpn.data.ServerRepository
import com.eldatix.vpn.data.VlessKey
import com.eldatix.vpn.host.SubscriptionServer
import com.eldatix.vpn.i18n.stringsFor
import com.eldatix.vpn.ui.VpnViewModel
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The keys tab: keys and subscriptions added, listed with pings, selected and deleted, and their servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h760dp") // narrow: on wider screens the add dialog relayouts without end under the host
class SubscriptionsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = withFreshViewModels(compose)
    @get:Rule val tmp = TemporaryFolder()
    private val s = stringsFor("en")
    private val app get() = RuntimeEnvironment.getApplication()
    /** A VPN server that answers pings (a listening port); [down] is a port where nothing listens. */
    private val up = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    /**
     * A free port is taken and released at once, so connections to it are expected to be refused.
     */
    private val down = ServerSocket(0).run { localPort.also { close() } }

    @After
    fun closeServer() = up.close()

    @Test
    fun keyAndSubscriptionListedWithPings() {
        start()
        compose.paste(key(up.localPort, "Solo"))
        compose.waitFor("Solo")
        // A ping result shows as a number, a space and the ms unit, so the leading space is part
        // of the substring match.
        compose.waitFor(" ${s.unitMs}", substring = true)
        subscriptionServer().use { server ->
            compose.paste(server.url("/sub"))
            compose.waitFor("Paid plan")
            compose.waitFor(s.linkNoConn) // the server that does not answer
        }
    }

    @Test
    fun selectAndDelete() {
        start()
        compose.paste(key(up.localPort, "One"))
        compose.paste(key(down, "Two"))
        // Tapping a row makes that key active, as activeKey then shows.
        compose.waitFor("Two").performClick()
        val prefs = PrefsManager(app)
        assertEquals("Two", prefs.activeKey!!.remark)
        // The delete button is chosen as the one inside the row whose text contains One, not the
        // one in Two's row.
        compose.onNode(hasContentDescription(s.delete) and hasAnyAncestor(hasText("One", substring = true))).performClick()
        compose.onNodeWithText("One").assertDoesNotExist()
        assertEquals(listOf("Two"), prefs.savedKeys.map { it.remark })
    }

    @Test
    fun subscriptionDetailsServersAndAutoSelect() {
        start()
        val server = subscriptionServer()
        compose.paste(server.url("/sub"))
        // 3.0 GB is upload 1073741824 plus download 2147483648 bytes, that is 1 + 2 GiB, out of a
        // total of 10737418240 bytes, or 10 GiB.
        compose.waitFor("📡 ${s.labelTraffic}: 3.0 / 10.0 ${s.unitGb}")
        // The expected end date is 30 days of 86_400_000 ms from now, in dd.MM.yyyy, matching
        // expiresInDays in the JSON.
        val until = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + 30 * 86_400_000L))
        compose.waitFor(String.format(s.untilFmt, until, 30), substring = true)
        compose.waitFor("Germany")
        compose.waitFor("Amsterdam").performClick()
        val repo = ServerRepository.getInstance(app)
        // The remark carries a flag prefix, so the server is found by a name ending in Amsterdam,
        // and its id must be the selected one.
        assertEquals(repo.servers.value.single { it.name.endsWith("Amsterdam") }.id, repo.selectedServerId.value)
        // The only node with a toggleable state on this screen is taken as the auto-select switch.
        val autoSwitch = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState))
        autoSwitch.assertIsOff()
        autoSwitch.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertTrue(repo.autoSelect.value)
        server.close()
    }

    @Test
    fun wrongInputsAreRefused() {
        start()
        compose.paste("ftp://example.com/sub")
        compose.waitFor(s.addSubPh) // the error under the field: a link must be http(s)
        // SetText replaces the rejected ftp link with a key that is valid except that its security
        // is none.
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) {
            it(AnnotatedString(key(up.localPort, "Plain").replace("security=reality", "security=none")))
        }
        compose.onNodeWithText(s.save).performClick()
        compose.waitFor(s.errKeyNoReality)
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("vless://no-uuid-no-port#Broken")) }
        compose.onNodeWithText(s.save).performClick()
        compose.waitFor(s.errKeyInvalid)
        compose.onNodeWithText(s.cancel).performClick()

        // A subscription with no vless:// lines: connecting finds no servers.
        val empty = tmp.newFile().apply { writeText("""{"/empty": {"keys": []}}""") }
        // The /empty path returns an empty key list. It is still saved as a key, so it counts
        // toward the limit below.
        SubscriptionServer(empty).use { server ->
            compose.paste(server.url("/empty"))
            // A null prepare result means VpnService needs no permission dialog, so tapping VPN
            // goes straight to connecting.
            ShadowVpnService.setPrepareResult(null)
            compose.tab(s.tabVpn)
            compose.onNodeWithContentDescription("VPN").performClick()
            compose.waitFor(s.subNoServers)
        }

        // At most five keys: the add button is disabled, and a sixth is refused.
        val prefs = PrefsManager(app)
        (2..5).forEach { prefs.addKey(SavedKey.fromVlessKey(VlessKey.parse(key(up.localPort, "K$it"))!!)) }
        // The activity's own VpnViewModel is fetched so reloadKeys re-reads prefs that were
        // written outside it, and the screen shows all five.
        val vm = ViewModelProvider(compose.activity)[VpnViewModel::class.java]
        compose.runOnUiThread { vm.reloadKeys() }
        compose.tab(s.tabSub)
        compose.onNodeWithContentDescription(s.addKeyTitle).assertIsNotEnabled()
        // saveSubscription returns the error text instead of throwing; with five keys the text is
        // maxKeysErrorFmt filled with 5.
        assertEquals(String.format(s.maxKeysErrorFmt, 5), runBlocking { vm.saveSubscription("https://example.com/sixth") })
    }

    private fun start() {
        compose.onNodeWithText(s.onbAccept).performClick()
        compose.waitFor(s.subServer) // the free access's request has failed: no server answers here
        compose.tab(s.tabSub)
    }

    /**
     * Serves one subscription at /sub with a base64 title and body, 1 GiB up, 2 GiB down, 10 GiB
     * total and 30 days left. Its two keys are Frankfurt on up's port and Amsterdam on the closed
     * port.
     */
    private fun subscriptionServer() = SubscriptionServer(tmp.newFile().apply {
        writeText(
            """{"/sub": {"title": "Paid plan", "base64Title": true, "base64Body": true, "upload": 1073741824,
            "download": 2147483648, "total": 10737418240, "expiresInDays": 30,
            "keys": ["${key(up.localPort, "🇩🇪 Frankfurt")}", "${key(down, "🇳🇱 Amsterdam")}"]}}"""
        )
    })

    private fun key(port: Int, remark: String) = "vless://0f8a8e2c-6a56-4c1e-9a43-2f6f0d1e7b11@127.0.0.1:$port" +
        "?security=reality&sni=example.com&fp=chrome&pbk=J7pOqCq0bJ9kKq5p&sid=6ba85179&type=tcp#" +
        java.net.URLEncoder.encode(remark, "UTF-8").replace("+", "%20")
}

/** PrefsManager's migrations of the older single-key and subscription_url settings. */
@RunWith(RobolectricTestRunner::class)
class PrefsMigrationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Writes raw strings straight into eldatix_prefs, without going through PrefsManager, and
     * commits them synchronously.
     */
    private fun old(vararg values: Pair<String, String>) =
        app.getSharedPreferences("eldatix_prefs", 0).edit().apply { values.forEach { (k, v) -> putString(k, v) } }.commit()

    @Test
    fun olderSettingsBecomeSavedKeys() {
        old("subscription_url" to "https://example.com/old")
        // Constructing PrefsManager runs the migration. The lone subscription_url becomes one
        // saved key with an empty server, that key becomes active, and the old setting is removed.
        val prefs = PrefsManager(app)
        val sub = prefs.savedKeys.single()
        assertEquals("https://example.com/old" to "", sub.url to sub.server)
        assertEquals(sub.id, prefs.activeKeyId)
        assertNull(prefs.subscriptionUrl)

        // saved_keys exists: a legacy link is merged in once, the active choice kept.
        old("subscription_url" to "https://example.com/legacy")
        // The second URL is appended after the existing key instead of replacing it.
        assertEquals(listOf("https://example.com/old", "https://example.com/legacy"), prefs.savedKeys.map { it.url })
        assertEquals(sub.id, prefs.activeKeyId)

        prefs.clearAll()
        // After clearAll, a single vless_key with key_remark becomes a key whose server is the
        // link's host, 127.0.0.1.
        old("vless_key" to VpnConnectTest.REALITY_KEY, "key_remark" to "Mine")
        val single = prefs.savedKeys.single()
        assertEquals("Mine" to "127.0.0.1", single.remark to single.server)
        assertEquals(single.id, prefs.activeKeyId)
        assertFalse(prefs.savedKeys.size > 1) // not migrated twice
    }
}
