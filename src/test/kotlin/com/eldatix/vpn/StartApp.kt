/*
 * Runs the app on Robolectric as a command rather than a check. It starts ProjectServers and a
 * SubscriptionServer fed from stubs, and points the app's native library directory at stubs/xray.
 * It then builds MainActivity through its lifecycle and lets the main looper run. Finally it
 * prints every text in the Compose semantics tree and draws the decor view into target/screen.png.
 */
package com.eldatix.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.eldatix.vpn.host.ProjectServers
import com.eldatix.vpn.host.ShadowVpnServiceBuilder
import com.eldatix.vpn.host.SubscriptionServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: Robolectric is the Android host. It creates App and
 * launches MainActivity as the launcher does, then writes what the screen shows: its text to
 * stdout and a picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowVpnServiceBuilder::class]) // the TUN device's stand-in
class StartApp {
    @Test
    fun start() = ProjectServers().use { // the stand-in of the project's servers (stubs/servers)
        // As the Android installer would: the app's native libraries are the stand-ins in stubs/xray.
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/xray").absolutePath
        // Only this server's address for /sub/demo is printed. The server stays up until the end
        // of start.
        val subscriptions = SubscriptionServer(File("stubs/servers/subscriptions.json"))
        println("=== subscription server: ${subscriptions.url("/sub/demo")} ===")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Five rounds of idling the main looper, each followed by a 100 ms sleep, give background
        // work about half a second to post results before the screen is read.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val decor = activity.window.decorView
        println("=== EldaTix VPN: what the screen shows ===")
        // The Compose root is found by walking the view tree. If there is none, no text is
        // printed.
        composeRoot(decor)?.semanticsOwner?.rootSemanticsNode?.let { printText(it) }
        // The bitmap takes the decor view's laid-out size. At xhdpi (2 px per dp), 360×640 dp
        // gives 720×1280 px.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== picture: target/screen.png ===")
        subscriptions.close()
    }

    /**
     * A depth-first search that returns the first view that is a ViewRootForTest, checking
     * children in index order.
     */
    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun printText(node: SemanticsNode) {
        // A node's own text lines are printed before its children, so the output follows the tree
        // in pre-order.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printText(it) }
    }
}
