package com.eldatix.vpn.ui

import android.util.Base64

// Decodes the stripped subscription body as Base64 with the given flags; yields it only if it holds vless:// links.
class TryDecodeLambda(private val stripped: String) : (Int) -> String? {
    override fun invoke(flags: Int): String? = try {
        val bytes = Base64.decode(stripped, flags)
        val decoded = String(bytes, Charsets.UTF_8)
        if (decoded.contains("vless://")) decoded else null
    } catch (_: Exception) { null }
}
