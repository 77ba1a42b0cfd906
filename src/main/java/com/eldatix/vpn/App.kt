/*
 * Sets up process-wide crash capture when the application starts. It registers a high-importance
 * notification channel with the id "crash", then replaces the default uncaught-exception handler
 * with one that writes the stack trace to crash_log.txt in internal storage, logs it, and passes
 * the throwable on to whichever handler was installed before.
 */
package com.eldatix.vpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

class App : Application() {

    companion object {
        private const val TAG = "EldaTix"
    }

    override fun onCreate() {
        super.onCreate()

        // Create crash log notification channel so it is ready before any crash.
        val channel = NotificationChannel(
            "crash",
            "Crash Reports",
            NotificationManager.IMPORTANCE_HIGH
        )
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)

        // Install global crash handler to capture all fatal exceptions.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                // writeText replaces the file's contents, so crash_log.txt holds only the most
                // recent crash.
                val log = File(filesDir, "crash_log.txt")
                log.writeText("Crash at ${Date()}\nThread: ${thread.name}\n$sw")
                Log.e(TAG, "CRASH: ${throwable.message}", throwable)
            } catch (_: Exception) {}
            // Passing the throwable on afterwards keeps the platform's normal crash handling. The
            // empty catch above ensures that a failure while writing the log cannot stop this
            // hand-off.
            defaultHandler?.uncaughtException(thread, throwable)
        }

        Log.i(TAG, "App initialized")
    }
}
