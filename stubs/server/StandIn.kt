/*
 * Stand-in for the servers the app calls and that don't exist here: the release feed
 * (releases.example), the APK download host (updates.example) and the partner API
 * (partner-api.example). One HTTPS server on 127.0.0.1:443 answers for all three by the request's
 * Host. The test JVM resolves the three names to this machine (stubs/hosts) and trusts the key the
 * build makes (javax.net.ssl.trustStore), which is also the key served here. State lives as long as
 * the object; every request is kept in requests.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StandIn : AutoCloseable {
    val requests = mutableListOf<String>()
    /** Registered devices by id, each with its secret, push token, login token and subscription. */
    val devices = mutableMapOf<String, JSONObject>()
    private val feeds = mutableMapOf<String, JSONObject>()
    private val files = mutableMapOf<String, ByteArray>()
    private val tenants = mutableMapOf<String, Int>()
    private val configs = mutableMapOf<Int, JSONObject>()
    private val unread = mutableMapOf<String, Int>()
    private var subscriptions = 0

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        httpsConfigurator = HttpsConfigurator(
            SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                        .apply { init(keys, password) }.keyManagers,
                    null,
                    null,
                )
            },
        )
        createContext("/") { exchange -> exchange.use { synchronized(this@StandIn) { answer(it) } } }
        start()
    }

    /**
     * Publishes an APK with what its publisher states of it; size and hash come from the bytes.
     * Returns the feed as served, so a change to it changes the answers.
     */
    @Synchronized
    fun publish(apk: ByteArray, pkg: String, code: Long, name: String, certificate: String) =
        JSONObject()
            .put("package_name", pkg)
            .put("version_code", code)
            .put("version_name", name)
            .put("size_bytes", apk.size)
            .put("sha256", sha256(apk))
            .put("certificate_sha256", certificate)
            .put("url", "https://updates.example/apps/$pkg-$code.apk")
            .also { feeds[pkg] = it; files["/apps/$pkg-$code.apk"] = apk }

    /** A partner login: its tenant, that tenant's Firebase settings (or none) and its unread count. */
    @Synchronized
    fun account(token: String, tenant: Int, config: JSONObject?, unread: Int = 0) {
        tenants[token] = tenant
        config?.let { configs[tenant] = it }
        this.unread[token] = unread
    }

    private fun answer(exchange: HttpExchange) {
        val range = exchange.requestHeaders.getFirst("Range")
        val auth = exchange.requestHeaders.getFirst("Authorization")
        val body = exchange.requestBody.readBytes().decodeToString()
        requests += listOfNotNull(exchange.requestMethod, exchange.requestURI, auth, range, body)
            .joinToString(" ").trim()
        val path = exchange.requestURI.path
        when (exchange.requestHeaders.getFirst("Host").substringBefore(':')) {
            "releases.example" -> feeds[path.removePrefix("/api/v1/mobile/releases/")]
                ?.let { exchange.reply(200, it.toString()) }
            "updates.example" -> files[path]?.let { apk ->
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
                    ?: return exchange.reply(200, apk)
                exchange.responseHeaders.add("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
                exchange.reply(206, apk.copyOfRange(from, apk.size))
            }
            "partner-api.example" -> partner(exchange, path.removePrefix("/api/v1/"), auth, body)
        }
        exchange.reply(404, "")
    }

    private fun partner(exchange: HttpExchange, path: String, auth: String?, body: String) {
        val login = auth?.removePrefix("Bearer ")
        val tenant = exchange.requestURI.query?.removePrefix("tenant=")?.toInt()
        val post = exchange.requestMethod == "POST"
        val data = if (post) JSONObject(body) else JSONObject()
        val device = devices[data.optString("device_id")]
        if (path == "partners/push/unregister" && post) {
            if (device?.getString("secret") != data.getString("secret")) return exchange.reply(403, "")
            devices.remove(data.getString("device_id"))
            return exchange.reply(200, "{}")
        }
        if (login == null || tenants[login] == null || tenants[login] != tenant) {
            return exchange.reply(401, "")
        }
        if (path == "partners/push/config" && !post) {
            val config = configs[tenant] ?: return exchange.reply(200, """{"configured":false}""")
            return exchange.reply(200, JSONObject().put("configured", true).put("config", config).toString())
        }
        if (path == "partners/push/devices" && post) {
            if (device != null && device.getString("secret") != data.getString("secret")) {
                return exchange.reply(403, "")
            }
            val subscription = "subscription-${++subscriptions}"
            devices[data.getString("device_id")] = JSONObject()
                .put("secret", data.getString("secret"))
                .put("token", data.getString("token"))
                .put("login", login)
                .put("subscription", subscription)
            return exchange.reply(
                200,
                JSONObject().put("subscription", subscription).put("unread", unread[login]).toString(),
            )
        }
    }

    private fun HttpExchange.reply(code: Int, body: String) = reply(code, body.toByteArray())

    private fun HttpExchange.reply(code: Int, body: ByteArray) {
        if (responseCode != -1) return
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }

    override fun close() = server.stop(0)

    companion object {
        fun sha256(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
