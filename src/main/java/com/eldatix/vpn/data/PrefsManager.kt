/*
 * Keeps the app's settings and its list of saved keys in one private SharedPreferences file, with
 * each value exposed as a property whose getter reads it and whose setter writes it asynchronously
 * through apply. Reading savedKeys also moves legacy entries into the JSON list, either a
 * standalone subscription URL or a single stored VLESS key, and can set activeKeyId along the way,
 * so a read may write. addKey and removeKey take a copy through savedKeys, change it and write the
 * whole list back, adjusting activeKeyId as they go. activeKey and activeKeyUrl fall back to the
 * first entry when the stored id is unset or not found.
 */
package com.eldatix.vpn.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.util.UUID

class PrefsManager(context: Context) {
    /**
     * Every property shares this file, so clearAll wipes all of them, including deviceId and the
     * consent flag.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("eldatix_prefs", Context.MODE_PRIVATE)

    // Privacy Consent Flag
    var privacyConsentGiven: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_CONSENT, false)
        set(v) = prefs.edit().putBoolean(KEY_PRIVACY_CONSENT, v).apply()

    /**
     * These flags each read false until written, and nothing in this class resets them except
     * clearAll.
     */
    var freeNotified25: Boolean
        get() = prefs.getBoolean(KEY_FREE_NOTIFIED_25, false)
        set(v) = prefs.edit().putBoolean(KEY_FREE_NOTIFIED_25, v).apply()
    var freeNotified5: Boolean
        get() = prefs.getBoolean(KEY_FREE_NOTIFIED_5, false)
        set(v) = prefs.edit().putBoolean(KEY_FREE_NOTIFIED_5, v).apply()
    var freeNotifiedEmpty: Boolean
        get() = prefs.getBoolean(KEY_FREE_NOTIFIED_EMPTY, false)
        set(v) = prefs.edit().putBoolean(KEY_FREE_NOTIFIED_EMPTY, v).apply()

    // Device ID, generated and stored on first read
    var deviceId: String
        get() {
            var id = prefs.getString(KEY_DEVICE_ID, null)
            // When no id is stored, a random UUID is generated and saved, so later reads return
            // that same value.
            if (id == null) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            }
            return id
        }
        set(v) = prefs.edit().putString(KEY_DEVICE_ID, v).apply()

    // Multiple keys (up to MAX_KEYS)
    var savedKeys: List<SavedKey>
        get() {
            val raw = prefs.getString(KEY_SAVED_KEYS, null)
            // Even with a stored list, the getter still checks for a leftover subscription URL,
            // which a later subscriptionUrl write can bring back.
            if (raw != null) {
                val list = SavedKey.listFromJson(raw)

                // Migration: if old subscription_url exists, add to list
                val oldSub = prefs.getString(KEY_SUBSCRIPTION_URL, null)
                if (!oldSub.isNullOrBlank()) {
                    // The URL is appended only when no entry has the same url; for example, with
                    // list [A(url=x)] and oldSub=x, nothing is added and the legacy key is simply
                    // removed below.
                    if (list.none { it.url == oldSub }) {
                        val migratedSub = SavedKey(
                            id = UUID.randomUUID().toString(),
                            url = oldSub,
                            remark = "Подписка",
                            server = "",
                            port = 0,
                            addedAt = System.currentTimeMillis()
                        )
                        val newList = list + migratedSub
                        // This assignment goes to the setter, not this getter, so there is no
                        // recursion; the migrated entry becomes active only if no active id is
                        // stored.
                        savedKeys = newList
                        if (activeKeyId == null) activeKeyId = migratedSub.id
                        prefs.edit().remove(KEY_SUBSCRIPTION_URL).apply()
                        return newList
                    }
                }
                // This is reached when the legacy URL duplicates a saved url, and removing it
                // stops the check from repeating on every read.
                if (!oldSub.isNullOrBlank()) prefs.edit().remove(KEY_SUBSCRIPTION_URL).apply()
                return list
            }

            // Migration path: subscription_url
            val oldSub = prefs.getString(KEY_SUBSCRIPTION_URL, null)
            if (!oldSub.isNullOrBlank()) {
                val sub = SavedKey(
                    id = UUID.randomUUID().toString(),
                    url = oldSub,
                    remark = "Подписка",
                    server = "",
                    port = 0,
                    addedAt = System.currentTimeMillis()
                )
                val list = listOf(sub)
                savedKeys = list
                activeKeyId = sub.id
                prefs.edit().remove(KEY_SUBSCRIPTION_URL).apply()
                return list
            }

            // Migration path: old single key
            val oldRaw = prefs.getString(KEY_VLESS_KEY, null)
            if (!oldRaw.isNullOrBlank()) {
                // An unparseable legacy key yields an empty list and stays stored, so parsing is
                // tried again on each read.
                val parsed = VlessKey.parse(oldRaw) ?: return emptyList()
                val sk = SavedKey.fromVlessKey(parsed)

                // Apply old remark override if exists
                val oldRemarkOverride = prefs.getString(KEY_KEY_REMARK, null)
                val finalSk = sk.copy(remark = if (oldRemarkOverride.isNullOrBlank()) sk.remark else oldRemarkOverride)

                val list = listOf(finalSk)
                // Once the list is written, later reads take the stored-list path, so vless_key
                // and key_remark are no longer consulted.
                savedKeys = list
                activeKeyId = finalSk.id
                return list
            }

            return emptyList()
        }
        set(list) {
            // The setter always stores the whole list; an empty list is stored as "[]", which
            // reads back as empty.
            prefs.edit().putString(KEY_SAVED_KEYS, SavedKey.listToJson(list)).apply()
        }

    /**
     * The value is null when unset, and writing null with putString removes the entry.
     */
    var activeKeyId: String?
        get() = prefs.getString(KEY_ACTIVE_KEY_ID, null)
        set(v) = prefs.edit().putString(KEY_ACTIVE_KEY_ID, v).apply()

    val activeKeyUrl: String?
        get() {
            // Without an active id, or with one that matches no entry, the first entry's url is
            // returned; the result is null only when the list is empty.
            val id = activeKeyId ?: return savedKeys.firstOrNull()?.url
            return savedKeys.firstOrNull { it.id == id }?.url ?: savedKeys.firstOrNull()?.url
        }

    val activeKey: SavedKey?
        get() {
            // savedKeys is read once so that the lookup and the fallback use the same list.
            val ks = savedKeys
            val id = activeKeyId ?: return ks.firstOrNull()
            return ks.firstOrNull { it.id == id } ?: ks.firstOrNull()
        }

    // Legacy subscription URL, migrated into the saved keys list on read
    var subscriptionUrl: String?
        get() = prefs.getString(KEY_SUBSCRIPTION_URL, null)
        set(v) = prefs.edit().putString(KEY_SUBSCRIPTION_URL, v).apply()

    /**
     * These string settings return their literal default when unset; the elvis operator only
     * guards the nullable platform return.
     */
    var dnsProvider: String
        get() = prefs.getString(KEY_DNS_PROVIDER, "auto") ?: "auto"
        set(v) = prefs.edit().putString(KEY_DNS_PROVIDER, v).apply()

    var darkMode: String
        get() = prefs.getString(KEY_DARK_MODE, "light") ?: "light"
        set(v) = prefs.edit().putString(KEY_DARK_MODE, v).apply()

    var accentColor: String
        get() = prefs.getString(KEY_ACCENT_COLOR, "emerald") ?: "emerald"
        set(v) = prefs.edit().putString(KEY_ACCENT_COLOR, v).apply()

    /** UI language code. Empty when none has been chosen. */
    var language: String
        get() = prefs.getString(KEY_APP_LANGUAGE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_APP_LANGUAGE, v).apply()

    /** True once a non-blank language has been stored. */
    val languageResolved: Boolean
        get() = (prefs.getString(KEY_APP_LANGUAGE, "") ?: "").isNotBlank()

    /**
     * Packages excluded from the VPN tunnel. Falls back to the
     * DisallowedAppsRegistry defaults when nothing is stored or the stored
     * value can't be parsed.
     */
    var disallowedApps: Set<String>
        get() {
            // A missing value returns the registry defaults.
            val raw = prefs.getString(KEY_DISALLOWED_APPS, null)
                ?: return DisallowedAppsRegistry.DEFAULT_PACKAGES
            return try {
                // Malformed JSON falls to the catch and returns the defaults, but the stored value
                // is left as it is.
                val arr = JSONArray(raw)
                val set = mutableSetOf<String>()
                for (i in 0 until arr.length()) set.add(arr.getString(i))
                set
            } catch (_: Exception) {
                DisallowedAppsRegistry.DEFAULT_PACKAGES
            }
        }
        set(v) {
            val arr = JSONArray()
            // Sorting gives the same set the same JSON string; an empty set stores "[]" and reads
            // back empty rather than as the defaults, because only a missing key triggers the
            // fallback.
            v.toSortedSet().forEach { arr.put(it) }
            prefs.edit().putString(KEY_DISALLOWED_APPS, arr.toString()).apply()
        }

    /** True once the user has saved their own app-exclusion list (vs. defaults). */
    val disallowedAppsCustomised: Boolean
        get() = prefs.contains(KEY_DISALLOWED_APPS)

    /** Drops the stored list so the default exclusions apply again. */
    fun resetDisallowedApps() {
        prefs.edit().remove(KEY_DISALLOWED_APPS).apply()
    }

    /**
     * Entries match on url, not id, so re-adding a known url replaces its contents but keeps its
     * original id and addedAt, which keeps activeKeyId valid. The method returns null only for a
     * new url when MAX_KEYS entries are already saved.
     */
    fun addKey(key: SavedKey): SavedKey? {
        val list = savedKeys.toMutableList()
        val existingIndex = list.indexOfFirst { it.url == key.url }

        if (existingIndex >= 0) {
            val existing = list[existingIndex]
            val merged = key.copy(id = existing.id, addedAt = existing.addedAt)
            list[existingIndex] = merged
            savedKeys = list
            if (activeKeyId == null) activeKeyId = merged.id
            return merged
        }

        // With 5 saved entries, a new url is rejected, while an existing url still updates above.
        if (list.size >= MAX_KEYS) return null
        list.add(key)
        savedKeys = list
        if (activeKeyId == null) activeKeyId = key.id
        return key
    }

    /**
     * An unknown id rewrites the list unchanged. Removing the active entry moves the active id to
     * the first remaining entry, or to null once the list is empty.
     */
    fun removeKey(id: String) {
        val list = savedKeys.filter { it.id != id }
        savedKeys = list
        if (activeKeyId == id) activeKeyId = list.firstOrNull()?.id
    }

    fun clearAll() = prefs.edit().clear().apply()

    companion object {
        private const val KEY_SUBSCRIPTION_URL = "subscription_url"
        private const val KEY_VLESS_KEY = "vless_key"
        private const val KEY_KEY_REMARK = "key_remark"
        private const val KEY_DNS_PROVIDER = "dns_provider"
        private const val KEY_SAVED_KEYS = "saved_keys"
        private const val KEY_ACTIVE_KEY_ID = "active_key_id"
        private const val KEY_DARK_MODE = "dark_mode"
        private const val KEY_ACCENT_COLOR = "accent_color"
        private const val KEY_APP_LANGUAGE = "app_language"
        private const val KEY_DISALLOWED_APPS = "disallowed_apps"
        private const val KEY_FREE_NOTIFIED_25 = "free_n25"
        private const val KEY_FREE_NOTIFIED_5 = "free_n5"
        private const val KEY_FREE_NOTIFIED_EMPTY = "free_nempty"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_PRIVACY_CONSENT = "privacy_consent_given"
        
        // This is the entry limit that addKey enforces for new urls.
        const val MAX_KEYS = 5
    }
}
