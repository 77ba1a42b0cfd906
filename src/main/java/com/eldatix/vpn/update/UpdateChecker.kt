/*
 * Fetches a JSON update manifest with a blocking HTTP GET and compares its versionCode against
 * this build's. It returns an Update only when the remote build is newer and carries a download
 * URL. Any HTTP, parsing or network failure yields null, so callers cannot tell "no update" apart
 * from "check failed". On Android this must run off the main thread.
 */
package com.eldatix.vpn.update

import android.util.Log
import com.eldatix.vpn.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object UpdateChecker {

    private const val UPDATE_URL = "https://updates.example/downloads/latest.json"

    // versionCode of this build
    private const val CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE

    /**
     * Parsed manifest entry. The url and versionName fields line up with the arguments
     * ApkUpdater.download expects.
     */
    data class Update(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val mandatory: Boolean,
        val changelog: String,
    )

    /** Returns an [Update] if the backend advertises a newer build than ours. */
    fun check(currentVersionCode: Int = CURRENT_VERSION_CODE): Update? {
        /**
         * Lets builds with an empty endpoint skip the check.
         */
        if (UPDATE_URL.isBlank()) return null
        return try {
            val conn = (URL(UPDATE_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
            }
            // A non-2xx response gives an empty body, which ends up as null.
            val body = if (conn.responseCode in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                ""
            }
            conn.disconnect()
            if (body.isBlank()) return null
            val json = JSONObject(body)
            // A missing or non-numeric versionCode reads as 0, which is never newer. For example,
            // remote 13 against current 12 proceeds, while 12 against 12 returns null.
            val remote = json.optInt("versionCode", 0)
            if (remote <= currentVersionCode) return null
            val url = json.optString("url")
            if (url.isBlank()) return null
            Update(
                versionCode = remote,
                versionName = json.optString("versionName"),
                url = url,
                mandatory = json.optBoolean("mandatory", false),
                changelog = json.optString("changelog"),
            )
        } catch (e: Exception) {
            // Also catches the JSONException thrown for a body that is not a JSON object.
            Log.w("EldaTix", "update check failed", e)
            null
        }
    }
}
