/*
 * Posts low-traffic and exhausted alerts for the free allowance, with texts from the strings of
 * the saved app language. Both alerts go through show, which creates the channel each time and
 * posts under one fixed id, so a newer alert replaces the older one.
 */
package com.eldatix.vpn.free

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.eldatix.vpn.R
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.i18n.stringsFor

/** Alerts about the free daily traffic, in the app's language. */
object FreeTrafficNotifier {
    private const val CHANNEL_ID = "free_traffic"
    private const val NOTIF_ID = 2

    /** percent is the share of free traffic left (25 or 5). */
    fun notifyLow(context: Context, percent: Int) {
        val s = stringsFor(PrefsManager(context).language)
        // At 5 percent or less, the text is trialCross25; above that it is trialCross100. For
        // example, 25 picks trialCross100, and 5 picks trialCross25.
        show(context, String.format(s.trialCrossFmt, percent), if (percent <= 5) s.trialCross25 else s.trialCross100)
    }

    fun notifyExhausted(context: Context) {
        val s = stringsFor(PrefsManager(context).language)
        show(context, s.trialExhausted, s.trialExhaustedHint)
    }

    private fun show(context: Context, title: String, text: String) {
        // With no notification service, the alert is dropped silently.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating an existing channel again only updates its name, so this runs before every post
        // and the channel name follows the current language.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, stringsFor(PrefsManager(context).language).trialLabel, NotificationManager.IMPORTANCE_DEFAULT)
        )
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        // The fixed id means only one free-traffic alert is visible at a time, and auto-cancel
        // removes it when tapped.
        nm.notify(NOTIF_ID, n)
    }
}
