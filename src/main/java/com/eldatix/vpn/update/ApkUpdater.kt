/*
 * Side-loads app updates in four steps. Callers check canInstall, send the user to the per-app
 * install permission screen with requestInstallPermission if needed, run the suspending download,
 * and pass the returned File to install. Every download shares one updates directory and deletes
 * any earlier APK in it first, so at most one APK stays there between runs. Failures are logged
 * and returned as null or false instead of thrown.
 */
package com.eldatix.vpn.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Self-update for the native client: side-load flow.
 *
 * New builds ship as a raw .apk that we download to app-specific storage
 * and hand to the system package installer via a FileProvider URI.
 */
object ApkUpdater {

    /**
     * Log tag shared by every warning in this object.
     */
    private const val TAG = "EldaTix"
    /**
     * Appended to the package name to form the FileProvider authority, which must match a provider
     * declared for the app or getUriForFile throws.
     */
    private const val AUTHORITY_SUFFIX = ".fileprovider"

    /**
     * Reports whether the user has allowed this app to request package installs (unknown sources).
     */
    fun canInstall(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    /**
     * Opens the "Install apps from unknown sources" settings panel for the
     * caller's package. User has to toggle the switch before we can
     * actually start the installer.
     */
    fun requestInstallPermission(context: Context) {
        // The package URI opens the settings screen for this app alone. NEW_TASK is required
        // because the context may not be an Activity.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // If no activity handles the intent, the error is only logged and the caller is not told.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "cannot open unknown-app-sources settings", e)
        }
    }

    /**
     * Stream the APK from [url] into the app's external files dir and return
     * the downloaded [File]. Emits progress 0..100 through [onProgress], or -1
     * when the content length is unknown. Returns null on any error.
     */
    suspend fun download(
        context: Context,
        url: String,
        versionName: String,
        onProgress: (Int) -> Unit,
    ): File? = withContext(Dispatchers.IO) {
        try {
            // getExternalFilesDir returns null when shared storage is unavailable, so the file
            // falls back to internal cache.
            val base = context.getExternalFilesDir(null) ?: context.cacheDir
            val dir = File(base, "updates").apply { if (!exists()) mkdirs() }
            // remove previously downloaded APKs
            dir.listFiles()?.forEach { if (it.name.endsWith(".apk")) it.delete() }
            // A blank versionName is replaced with "latest", so the file name is never empty in
            // the middle.
            val out = File(dir, "eldatix-${versionName.ifBlank { "latest" }}.apk")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 60_000
                instanceFollowRedirects = true
            }
            // Reading responseCode is what actually sends the request.
            val status = conn.responseCode
            if (status !in 200..299) {
                Log.w(TAG, "apk download HTTP $status")
                conn.disconnect()
                return@withContext null
            }
            // contentLength is -1 when the server sends no length, which selects the indeterminate
            // branch below.
            val total = conn.contentLength.toLong()
            conn.inputStream.use { input ->
                FileOutputStream(out).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var read: Int
                    var progress = 0L
                    var lastPct = -1
                    while (input.read(buf).also { read = it } != -1) {
                        output.write(buf, 0, read)
                        progress += read
                        if (total > 0) {
                            // Long math avoids overflow on large files: 655,360 of 1,000,000 bytes
                            // gives 65. A value is only emitted when it changes, so the callback
                            // fires at most 101 times.
                            val pct = (progress * 100 / total).toInt()
                            if (pct != lastPct) {
                                onProgress(pct)
                                lastPct = pct
                            }
                        } else {
                            // With unknown length, -1 is emitted after every chunk, up to 64 KiB
                            // each.
                            onProgress(-1)
                        }
                    }
                    output.flush()
                }
            }
            conn.disconnect()
            out
        } catch (e: Exception) {
            Log.w(TAG, "apk download failed", e)
            null
        }
    }

    /**
     * Launches the Android system package installer for a downloaded APK.
     * The caller is responsible for having checked [canInstall].
     */
    fun install(context: Context, apk: File): Boolean {
        return try {
            val authority = context.packageName + AUTHORITY_SUFFIX
            // Throws if the file lies outside the provider's configured paths; the catch below
            // turns that into false.
            val uri = FileProvider.getUriForFile(context, authority, apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI. Returning true only means the installer
                // opened, not that installation succeeded.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "apk install launch failed", e)
            false
        }
    }
}
