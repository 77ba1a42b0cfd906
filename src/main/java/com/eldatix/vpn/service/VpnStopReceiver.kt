package com.eldatix.vpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.eldatix.vpn.MainActivity

/**
 * Stops the VPN service and asks the app to close by sending a package-scoped broadcast.
 */
class VpnStopReceiver : BroadcastReceiver() {

    /**
     * The intent's action is never read, so any delivery of this receiver stops the VPN and
     * requests closing.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        // Stop VPN service — best-effort; failures to start the service are ignored.
        val stopIntent = Intent(context, VpnCore::class.java).putExtra("action", "stop")
        try { context.startService(stopIntent) } catch (_: Exception) { }

        // Ask the app to close itself
        val closeIntent = Intent(MainActivity.ACTION_CLOSE_APP).setPackage(context.packageName)
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(closeIntent)
    }

    companion object {
        const val ACTION_STOP_AND_CLOSE = "com.eldatix.vpn.STOP_AND_CLOSE"
    }
}
