package com.eldatix.vpn.data

import java.net.URI
import java.net.URLDecoder

/**
 * One vless:// link: uuid@address:port?security=…&sni=…&fp=…&pbk=…&sid=…&flow=…&type=…#remark.
 */
data class VlessKey(
    val raw: String,
    val uuid: String,
    val address: String,
    val port: Int,
    val remark: String,
    val security: String,
    val sni: String,
    val fingerprint: String,
    val publicKey: String,
    val shortId: String,
    val flow: String,
    val network: String,
) {
    /** Reality needs its security mode, the server name and the server's public key. */
    val isRealityReady: Boolean
        get() = security.equals("reality", ignoreCase = true) && sni.isNotBlank() && publicKey.isNotBlank()

    /** Keys whose name marks them premium. */
    fun isPremium(): Boolean = remark.contains("premium", ignoreCase = true)

    companion object {
        /** Null for anything that is not a vless:// link with a uuid, a host and a port. */
        fun parse(raw: String): VlessKey? {
            val text = raw.trim()
            if (!text.startsWith("vless://", ignoreCase = true)) return null
            return try {
                val uri = URI("vless" + text.substring(5))
                val uuid = uri.rawUserInfo?.let { decode(it) }
                // URI returns an IPv6 host in brackets. The brackets are removed so that address
                // holds the bare literal.
                val host = uri.host?.removePrefix("[")?.removeSuffix("]")
                if (uuid.isNullOrBlank() || host.isNullOrBlank() || uri.port !in 1..65535) return null
                val q = (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                    // A parameter without "=" gets an empty value, and a repeated name keeps its
                    // last value.
                    decode(it.substringBefore("=")) to decode(it.substringAfter("=", ""))
                }
                VlessKey(
                    raw = text, uuid = uuid, address = host, port = uri.port,
                    remark = uri.rawFragment?.let { decode(it) } ?: "",
                    security = q["security"] ?: "", sni = q["sni"] ?: "", fingerprint = q["fp"] ?: "",
                    publicKey = q["pbk"] ?: "", shortId = q["sid"] ?: "", flow = q["flow"] ?: "",
                    network = q["type"] ?: "",
                )
            } catch (_: Exception) { null }
        }

        // Plus signs are escaped first, so URLDecoder keeps them literal instead of turning them
        // into spaces.
        private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    }
}
