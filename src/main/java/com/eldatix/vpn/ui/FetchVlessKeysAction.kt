package com.eldatix.vpn.ui

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL

class FetchVlessKeysAction(private val subUrl: String, private val viewModel: VpnViewModel) {
    suspend fun execute(): List<String> {
        val conn = (URL(subUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("User-Agent", "EldaTix/Android v2ray")
            viewModel.applyHwidHeaders(this)
            connectTimeout = 10000
            readTimeout = 10000
            instanceFollowRedirects = true
        }
        try {
            // Any status outside 2xx yields an empty list rather than an exception.
            if (conn.responseCode !in 200..299) return emptyList()
            val raw = conn.inputStream.bufferedReader().readText().trim()
            val decoded = if (raw.contains("vless://", ignoreCase = true)) raw else {
                val stripped = raw.replace(Regex("\\s+"), "")
                val tryDecode = TryDecodeLambda(stripped)
                tryDecode(Base64.DEFAULT) ?: tryDecode(Base64.URL_SAFE) ?: raw
            }
            return decoded.split("\n", "\r").map { it.trim() }
                .filter { it.startsWith("vless://", ignoreCase = true) }
        } finally { conn.disconnect() }
    }
}
