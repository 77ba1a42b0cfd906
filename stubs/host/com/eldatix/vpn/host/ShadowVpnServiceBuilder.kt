// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder, registered by the start
// command and the tests. establish() hands out a real file descriptor (a FIFO opened for reading
// and writing, so reads wait for packets as on a TUN), addDisallowedApplication asks the host's
// package manager, as Android does, and addresses, routes and DNS servers are taken as given.
package com.eldatix.vpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var realBuilder: VpnService.Builder

    // The host's java.net has no InetAddress.parseNumericAddress, which the real builder uses to
    // check addresses: the TUN stand-in takes them as they are.
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = realBuilder

    /**
     * Like addAddress, this takes any route, and addDnsServer below takes any server. Android's
     * builder throws IllegalArgumentException for an address it rejects.
     */
    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = realBuilder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = realBuilder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        disallowed += packageName
        return realBuilder
    }

    /**
     * Always hands out an open descriptor. Android's builder returns null when the app is not
     * prepared.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val dir = Files.createTempDirectory("tun").toFile()
        val fifo = File(dir, "tun0")
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
        tun = fifo
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE).also { onEstablished?.invoke() }
    }

    companion object {
        /** The packages that the last connection kept outside the tunnel. */
        val disallowed = mutableListOf<String>()
        /** The TUN device of the last connection: write packets here to send them into the tunnel. */
        @Volatile var tun: File? = null
        /** A test's step that runs once the TUN device is open: what the user does meanwhile. */
        @Volatile var onEstablished: (() -> Unit)? = null
    }
}
