// Stand-in for the VPN provider's subscription server, which can't be had here. It serves, on
// 127.0.0.1 and a free port, the subscriptions of its data file (a JSON object whose keys are the
// paths): each one's vless:// lines as plain text or base64, with the profile-title (plain or
// "base64:") and subscription-userinfo headers computed from the data. Other paths get 404.
package com.eldatix.vpn.host

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONObject

class SubscriptionServer(private val data: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port: Int get() = server.address.port

    fun url(path: String) = "http://127.0.0.1:$port$path"

    init {
        server.createContext("/") { ex ->
            val sub = JSONObject(data.readText()).optJSONObject(ex.requestURI.path)
            if (sub == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                val keys = sub.getJSONArray("keys").let { a -> (0 until a.length()).joinToString("\n") { a.getString(it) } }
                val body = (if (sub.optBoolean("base64Body")) b64(keys) else keys).toByteArray()
                val title = sub.optString("title")
                if (title.isNotEmpty()) {
                    ex.responseHeaders.add("profile-title", if (sub.optBoolean("base64Title")) "base64:" + b64(title) else title)
                }
                val expire = if (sub.has("expiresInDays")) System.currentTimeMillis() / 1000 + sub.getLong("expiresInDays") * 86_400 else 0
                ex.responseHeaders.add(
                    "subscription-userinfo",
                    "upload=${sub.optLong("upload")}; download=${sub.optLong("download")}; total=${sub.optLong("total")}; expire=$expire",
                )
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.start()
    }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    override fun close() = server.stop(0)
}
