/*
 * Posts a subscription URL as JSON to a fixed SSO endpoint on the IO dispatcher and turns each
 * HTTP outcome or caught exception into an SsoResult. A 403 marks the free tier. A 2xx body must
 * carry ok=true and a non-blank magicLink. Any other status yields an error message. Each call
 * opens its own connection and closes it in finally, so calls share no state.
 */
package com.eldatix.vpn.api

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Клиент для SSO magic link API.
 */
object SsoClient {

    private const val TAG = "SsoClient"
    internal const val SSO_DOMAIN = "https://sub.sso-gateway.example"

    /**
     * Callers tell outcomes apart by which field is set: isFreeTier is true only for a 403, and
     * magicLink is set only on a valid 2xx body.
     */
    data class SsoResult(
        val magicLink: String? = null,
        val isFreeTier: Boolean = false,
        val error: String? = null
    )

    /**
     * Запрашивает magic link для авто-авторизации в боте.
     *
     * @param subscriptionUrl URL подписки для привязки аккаунта
     * @param deviceId Опциональный device fingerprint
     * @return [SsoResult] с magicLink, флагом freeTier или ошибкой
     */
    suspend fun requestMagicLink(
        subscriptionUrl: String,
        deviceId: String? = null
    ): SsoResult = withContext(Dispatchers.IO) {
        val ssoUrl = SSO_DOMAIN.removeSuffix("/") + "/api/app/sso"
        val url = URL(ssoUrl)
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")

            // A null deviceId omits the header entirely rather than sending an empty value.
            if (deviceId != null) {
                connection.setRequestProperty("X-Device-ID", deviceId)
            }

            // Both limits are 10 seconds; a timeout throws and ends in the catch branch as an
            // error result.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000

            val body = JSONObject().apply {
                put("subscriptionUrl", subscriptionUrl)
            }

            val bodyBytes = body.toString().toByteArray(Charsets.UTF_8)
            // use closes the request stream before responseCode is read, and reading responseCode
            // sends the request and waits for the status.
            connection.outputStream.use { it.write(bodyBytes) }

            val responseCode = connection.responseCode

            when {
                // This is checked before the generic branch so a 403 is reported as free tier, not
                // as an error.
                responseCode == 403 -> {
                    SsoResult(isFreeTier = true)
                }
                responseCode in 200..299 -> {
                    val responseText = connection.inputStream
                        .bufferedReader(Charsets.UTF_8)
                        .readText()
                    val json = JSONObject(responseText)
                    // optBoolean defaults to false, so a missing ok flag counts as failure; the ""
                    // default plus isNotBlank rejects an absent or whitespace-only link.
                    if (json.optBoolean("ok", false)) {
                        val magicLink = json.optString("magicLink", "")
                        if (magicLink.isNotBlank()) {
                            SsoResult(magicLink = magicLink)
                        } else {
                            SsoResult(error = "SSO error: no magicLink")
                        }
                    } else {
                        SsoResult(error = "SSO error: no ok flag")
                    }
                }
                else -> {
                    // errorStream can be null, in which case the text falls back to "HTTP <code>";
                    // this text is only logged, and the result carries just the status code.
                    val errorText = connection.errorStream
                        ?.bufferedReader(Charsets.UTF_8)?.readText()
                        ?: "HTTP $responseCode"
                    Log.w(TAG, "SSO request failed: $errorText")
                    SsoResult(error = "SSO failed: HTTP $responseCode")
                }
            }
        } catch (e: Exception) {
            // A malformed 2xx body also lands here, because the JSONObject constructor throws on
            // text that is not a JSON object.
            Log.e(TAG, "SSO exception", e)
            SsoResult(error = e.message)
        } finally {
            // Runs on success, error status and exception alike, so every path releases the
            // connection.
            connection.disconnect()
        }
    }
}
