// Stand-in for the project's own servers, which can't be had here: the update feed
// (updates.example), the IP country trace (www.cloudflare.com) and the sign-in gateway
// (sub.sso-gateway.example). One HTTPS server on 127.0.0.1:443 answers for all three from the files
// of its data folder (stubs/servers), read on each request:
//   updates.example/downloads/NAME  the file NAME (latest.json, the APK it names), else 404;
//   www.cloudflare.com/cdn-cgi/trace  "ip=" the caller and "loc=" the country of the file country;
//   sub.sso-gateway.example/api/app/sso  {"ok":true,"magicLink": the link of the file bot with
//     ?start= a token of the posted subscriptionUrl (see token)};
//   sub.sso-gateway.example/api/app/free  always 403: it is the free trial's licence server.
// The runs point those names here with stubs/servers/hosts (jdk.net.hosts.file) and trust its
// certificate through javax.net.ssl.trustStore, the keystore made by pom.xml's antrun step, which
// this server loads too.
package com.eldatix.vpn.host

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ProjectServers(private val data: File = File("stubs/servers")) : AutoCloseable {
    /** Requests seen, as "host/path" (e.g. "sub.sso-gateway.example/api/app/free"). */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, pass) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            requests += host + path
            val file = File(data, path.substringAfterLast('/'))
            val body: ByteArray? = when {
                host == "updates.example" && path.startsWith("/downloads/") && file.isFile -> file.readBytes()
                host == "www.cloudflare.com" && path == "/cdn-cgi/trace" ->
                    "ip=${ex.remoteAddress.address.hostAddress}\nloc=${File(data, "country").readText().trim()}\n".toByteArray()
                host == "sub.sso-gateway.example" && path == "/api/app/sso" -> {
                    val sub = JSONObject(ex.requestBody.readBytes().decodeToString()).optString("subscriptionUrl")
                    val link = File(data, "bot").readText().trim() + "?start=" + token(sub)
                    JSONObject().put("ok", true).put("magicLink", link).toString().toByteArray()
                }
                else -> null
            }
            val code = when {
                body != null -> 200
                host == "sub.sso-gateway.example" && path == "/api/app/free" -> 403
                else -> 404
            }
            ex.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
            body?.let { b -> ex.responseBody.use { it.write(b) } }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** The sign-in token of a subscription: the first 16 hex digits of its URL's SHA-256. */
        fun token(subscriptionUrl: String): String =
            MessageDigest.getInstance("SHA-256").digest(subscriptionUrl.toByteArray())
                .joinToString("") { "%02x".format(it) }.take(16)
    }
}
