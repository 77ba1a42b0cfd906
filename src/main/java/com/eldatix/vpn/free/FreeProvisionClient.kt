/*
 * Requests a free-access subscription URL from the backend with a JSON POST that carries the
 * device's ANDROID_ID both as a header and in the body. Each reply is mapped to an Outcome. Every
 * failure, network errors included, becomes a Failure with an HTTP code (0 when no response
 * arrived) and a message in the app's saved language. The network I/O runs synchronously on the
 * calling thread.
 */
package com.eldatix.vpn.free

import android.content.Context
import com.eldatix.vpn.api.SsoClient
import com.eldatix.vpn.data.PrefsManager
import com.eldatix.vpn.i18n.stringsFor
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Asks the project's backend for the free-access subscription of this device. */
class FreeProvisionClient(private val context: Context) {

    data class Result(val subscriptionUrl: String)

    sealed class Outcome {
        data class Success(val result: Result) : Outcome()
        data class Failure(val httpCode: Int, val message: String) : Outcome()
    }

    fun provision(): Outcome {
        val s = stringsFor(PrefsManager(context).language)
        val conn = try {
            // A malformed address or a failure to open the connection returns code 0 before any
            // request is made.
            URL(SsoClient.SSO_DOMAIN.removeSuffix("/") + "/api/app/free").openConnection() as HttpURLConnection
        } catch (_: Exception) { return Outcome.Failure(0, s.subServer) }
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("x-hwid", DeviceIdentity.androidId(context))
            val body = JSONObject().put("deviceId", DeviceIdentity.androidId(context))
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits, within the ten-second read
            // timeout.
            when (val code = conn.responseCode) {
                in 200..299 -> {
                    val url = JSONObject(conn.inputStream.bufferedReader().readText()).optString("subscriptionUrl")
                    // A 2xx reply whose subscriptionUrl is missing or does not start with "http"
                    // counts as a bad reply and keeps its status code.
                    if (url.startsWith("http")) Outcome.Success(Result(url)) else Outcome.Failure(code, s.subBad)
                }
                400, 422 -> Outcome.Failure(code, s.subRejected)
                401, 403 -> Outcome.Failure(code, s.subIntegrity)
                409 -> Outcome.Failure(code, s.subRateGlobal)
                429 -> Outcome.Failure(code, s.subRateIp)
                else -> Outcome.Failure(code, String.format(s.subErrFmt, code))
            }
        } catch (_: Exception) {
            // Timeouts, I/O errors and unparsable JSON all end here as code 0.
            Outcome.Failure(0, s.subServer)
        } finally {
            // Runs on every path, Failure returns included.
            conn.disconnect()
        }
    }
}
