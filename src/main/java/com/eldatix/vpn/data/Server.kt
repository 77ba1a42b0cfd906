/*
 * Turns a parsed VlessKey into the Server row that the app lists. The country code comes from the
 * key's remark, and the country name is localized for the device language.
 */
package com.eldatix.vpn.data

import com.eldatix.vpn.i18n.localizedCountryName
import java.util.Locale

/** One server of a subscription; pingMs is null until pinged (Long.MAX_VALUE when unreachable). */
data class Server(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val vlessUrl: String,
    val countryCode: String,
    val countryName: String,
    val priority: Int,
    val pingMs: Long? = null,
) {
    companion object {
        /** The country comes from the remark: a flag emoji, or a leading two-letter code ("DE Frankfurt"). */
        fun fromVlessKey(key: VlessKey, index: Int): Server {
            val code = countryFromRemark(key.remark)
            // The id joins the list index with address:port, so the same host at two positions
            // gets two ids. A blank remark falls back to the address as the name.
            return Server(
                id = "$index-${key.address}:${key.port}",
                name = key.remark.ifBlank { key.address },
                host = key.address,
                port = key.port,
                vlessUrl = key.raw,
                countryCode = code,
                countryName = localizedCountryName(code, Locale.getDefault().language),
                priority = index,
            )
        }

        private fun countryFromRemark(remark: String): String {
            // Code points are compared instead of chars because each regional indicator symbol
            // lies outside the BMP and takes two chars.
            val cps = remark.codePoints().toArray()
            for (i in 0 until cps.size - 1) {
                // Two adjacent regional indicator symbols form a flag, and each one maps to a
                // letter by its offset from the first symbol. For example, U+1F1E9 followed by
                // U+1F1EA gives "DE".
                if (cps[i] in 0x1F1E6..0x1F1FF && cps[i + 1] in 0x1F1E6..0x1F1FF) {
                    return "${'A' + (cps[i] - 0x1F1E6)}${'A' + (cps[i + 1] - 0x1F1E6)}"
                }
            }
            // Without a flag, only an uppercase pair at the start that is followed by a word
            // boundary counts: "DE Frankfurt" gives DE, and "Deutschland" gives nothing. When
            // neither matches, the code is an empty string.
            return Regex("^([A-Z]{2})\\b").find(remark.trim())?.groupValues?.get(1) ?: ""
        }
    }
}
