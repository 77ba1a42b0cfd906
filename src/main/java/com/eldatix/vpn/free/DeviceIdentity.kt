/*
 * Reads the device's Settings.Secure ANDROID_ID and returns an empty string when the platform
 * gives none.
 */
package com.eldatix.vpn.free

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/** The device's identity that the free daily allowance is counted against (see the privacy text). */
object DeviceIdentity {
    @SuppressLint("HardwareIds")
    fun androidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
