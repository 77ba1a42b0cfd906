/*
 * Represents one saved entry and converts it to and from org.json objects. PrefsManager stores
 * whole lists as a single JSON array string through listToJson and reads them back with
 * listFromJson. Entries are built either from stored JSON or from a parsed VlessKey.
 */
package com.eldatix.vpn.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * A saved key/subscription in the list.
 * Can be a single VLESS key (url starts with vless://) or a subscription URL (http/https).
 */
data class SavedKey(
    val id: String,
    val url: String,            // vless://... or https://sub...
    val remark: String,         // display name
    val server: String,
    val port: Int,
    val addedAt: Long,
    val isPremium: Boolean = false,
    val isFree: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("url", url)
        put("remark", remark)
        put("server", server)
        put("port", port)
        put("addedAt", addedAt)
        put("isPremium", isPremium)
        put("isFree", isFree)
    }

    companion object {
        /**
         * Missing fields get defaults: remark "VLESS", port 443 and the current time. A missing id
         * gets a new random UUID on each load, so it only becomes stable once the list is written
         * back.
         */
        fun fromJson(o: JSONObject) = SavedKey(
            id = o.optString("id", UUID.randomUUID().toString()),
            url = o.optString("url"),
            remark = o.optString("remark", "VLESS"),
            server = o.optString("server"),
            port = o.optInt("port", 443),
            addedAt = o.optLong("addedAt", System.currentTimeMillis()),
            isPremium = o.optBoolean("isPremium", false),
            isFree = o.optBoolean("isFree", o.optString("remark", "") == "Бесплатный доступ")
        )

        /**
         * The url, address and port come from the parsed key, a blank remark becomes "VLESS", and
         * isFree is always false here.
         */
        fun fromVlessKey(key: VlessKey, id: String = UUID.randomUUID().toString()) = SavedKey(
            id = id,
            url = key.raw,
            remark = key.remark.ifBlank { "VLESS" },
            server = key.address,
            port = key.port,
            addedAt = System.currentTimeMillis(),
            isPremium = key.isPremium(),
            isFree = false
        )

        fun listToJson(list: List<SavedKey>): String {
            val arr = JSONArray()
            list.forEach { arr.put(it.toJson()) }
            return arr.toString()
        }

        /**
         * Null, blank or malformed input returns an empty list instead of throwing; a single
         * element that is not an object drops the whole list.
         */
        fun listFromJson(raw: String?): List<SavedKey> {
            if (raw.isNullOrBlank()) return emptyList()
            return try {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
            } catch (_: Exception) { emptyList() }
        }
    }
}
