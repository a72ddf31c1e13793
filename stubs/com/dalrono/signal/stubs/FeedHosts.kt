package com.dalrono.signal.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the feed hosts the online layer calls (Caltrans CWWP2, CHP, ODOT and TripCheck, WSDOT,
 * Idaho 511, CTroads, 511NY, MnDOT): one HTTPS server on 127.0.0.1:443 answering GETs from the records
 * a test [put]s in, by Host header and path. Settings, not code, point the app at it: pom.xml's
 * surefire gives the JVM `jdk.net.hosts.file` = stubs/feed-hosts (those names → 127.0.0.1) and a
 * trust store with the server's self-signed certificate, which the build makes with keytool.
 * As the real hosts do, it answers 404 for an unknown path, 304 when If-Modified-Since is not older
 * than the record, 401 where a key is needed (ODOT's subscription header; the `key` parameter of
 * CTroads' and 511NY's /api/) and the one given isn't registered with [addKey], and 429 once the
 * requests a test allowed a host with [limit] are used up. Binding port 443 needs root.
 */
object FeedHosts {
    private class Record(val body: ByteArray, val type: String, val lastModifiedMs: Long?)
    data class Request(val host: String, val path: String, val headers: Map<String, String>)

    private val records = ConcurrentHashMap<String, Record>()
    private val keys = ConcurrentHashMap<String, MutableSet<String>>()
    private val allowance = ConcurrentHashMap<String, Int>()
    /** Every request served, its path with the query as sent. */
    val requests = CopyOnWriteArrayList<Request>()
    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("feedhosts.keystore")).use { load(it, pass) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
            start()
        }
    }

    /** Stops the server and forgets records, keys, limits and requests. */
    @Synchronized fun stop() {
        server?.stop(0); server = null
        records.clear(); keys.clear(); allowance.clear(); requests.clear()
    }

    fun put(url: String, body: ByteArray, type: String = "application/json", lastModifiedMs: Long? = null) {
        val u = URI(url)
        records[u.host + route(u.rawPath, u.rawQuery)] = Record(body, type, lastModifiedMs)
    }

    fun put(url: String, text: String, type: String = "application/json", lastModifiedMs: Long? = null) =
        put(url, text.toByteArray(), type, lastModifiedMs)

    fun addKey(host: String, key: String) { keys.getOrPut(host) { ConcurrentHashMap.newKeySet() } += key }

    fun limit(host: String, requests: Int) { allowance[host] = requests }

    private fun route(path: String, query: String?): String {
        val q = query?.split('&')?.filterNot { it.startsWith("key=") }?.joinToString("&").orEmpty()
        return if (q.isEmpty()) path else "$path?$q"
    }

    private fun date() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

    private fun answer(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val uri = ex.requestURI
        requests += Request(host, uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""),
            ex.requestHeaders.mapValues { it.value.first() })
        val left = allowance[host]
        if (left != null) {
            if (left <= 0) return reply(ex, 429, "Rate limit exceeded".toByteArray(), "text/plain")
            allowance[host] = left - 1
        }
        val given = when {
            host == "api.odot.state.or.us" -> ex.requestHeaders.getFirst("Ocp-Apim-Subscription-Key") ?: ""
            (host == "ctroads.org" || host == "511ny.org") && uri.rawPath.startsWith("/api/") ->
                uri.rawQuery?.split('&')?.firstOrNull { it.startsWith("key=") }?.removePrefix("key=") ?: ""
            else -> null
        }
        if (given != null && given !in keys[host].orEmpty())
            return reply(ex, 401, "Access denied due to invalid key.".toByteArray(), "text/plain")
        val rec = records[host + route(uri.rawPath, uri.rawQuery)]
            ?: return reply(ex, 404, "Not found".toByteArray(), "text/plain")
        val since = ex.requestHeaders.getFirst("If-Modified-Since")?.let { runCatching { date().parse(it).time }.getOrNull() }
        rec.lastModifiedMs?.let { ex.responseHeaders.set("Last-Modified", date().format(Date(it))) }
        if (since != null && rec.lastModifiedMs != null && rec.lastModifiedMs / 1000 <= since / 1000)
            return reply(ex, 304, null, rec.type)
        reply(ex, 200, rec.body, rec.type)
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray?, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.let { ex.responseBody.write(it) }
    }
}
