/*
 * Keeps the server list, the chosen server id and the auto-select flag as StateFlows that screens
 * collect, with one instance per process. The chosen id and the flag persist in private
 * SharedPreferences and are read back when the instance is created. The server list and its pings
 * live only in memory, so they start empty and must be filled through updateServers. Choosing a
 * server always switches auto-select off.
 */
package com.eldatix.vpn.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The active subscription's servers, the chosen one and the auto-select switch, shared app-wide. */
class ServerRepository private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("eldatix_servers", Context.MODE_PRIVATE)

    private val _servers = MutableStateFlow<List<Server>>(emptyList())
    val servers: StateFlow<List<Server>> = _servers.asStateFlow()
    /**
     * Starts from the saved id, or null if none was ever chosen. The id is kept even when no
     * server in the current list has it.
     */
    private val _selectedServerId = MutableStateFlow(prefs.getString(KEY_SELECTED, null))
    val selectedServerId: StateFlow<String?> = _selectedServerId.asStateFlow()
    private val _autoSelect = MutableStateFlow(prefs.getBoolean(KEY_AUTO, true))
    val autoSelect: StateFlow<Boolean> = _autoSelect.asStateFlow()

    /** Replaces the list; pings already known for the same server ids are kept. */
    fun updateServers(list: List<Server>) {
        val old = _servers.value.associateBy { it.id }
        // A ping on the new entry wins; otherwise the old ping carries over by id. A server whose
        // id changed, for example because its index moved, loses its ping.
        _servers.value = list.map { s -> s.copy(pingMs = s.pingMs ?: old[s.id]?.pingMs) }
    }

    fun clearServers() { _servers.value = emptyList() }

    /** A chosen server turns auto-select off. */
    fun selectServer(id: String) {
        _selectedServerId.value = id
        prefs.edit().putString(KEY_SELECTED, id).apply()
        setAutoSelect(false)
    }

    fun setAutoSelect(enabled: Boolean) {
        _autoSelect.value = enabled
        prefs.edit().putBoolean(KEY_AUTO, enabled).apply()
    }

    /**
     * Unknown ids leave the list unchanged.
     */
    fun updatePing(id: String, ms: Long) {
        _servers.update { list -> list.map { if (it.id == id) it.copy(pingMs = ms) else it } }
    }

    companion object {
        private const val KEY_SELECTED = "selected_server_id"
        private const val KEY_AUTO = "auto_select"
        @Volatile private var instance: ServerRepository? = null

        /**
         * Double-checked locking on the volatile field. The application context is used, so the
         * singleton never holds an Activity.
         */
        fun getInstance(context: Context): ServerRepository = instance ?: synchronized(this) {
            instance ?: ServerRepository(context.applicationContext).also { instance = it }
        }
    }
}
