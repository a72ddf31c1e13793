package com.dalrono.signal.online

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException

// Gated, allowlisted network client. Wraps a Transport; enforces prefs, Hosts and
// KeyHeader rules and maps HTTP status, HTML bodies and 429 to NetErrors.
class OnlineClient(
    private val transport: Transport,
    private val prefs: () -> OnlinePrefs,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Incremented once per transport.get attempt.
    // Blocked preflights (prefs off, disallowed host) never increment it.
    val calls = AtomicInteger(0)
    fun allowed(p: Purpose) = prefs().allows(p)

    fun fetch(
        url: String, purpose: Purpose, ifModifiedSinceMs: Long? = null,
        timeoutMs: Int = 15_000, retries: Int = 1,
        extra: Map<String, String> = emptyMap(),
        queryKey: ApiKey? = null, queryKeyHost: String? = null,
    ): NetResult {
        // Both preflights return before calls is incremented; OFF takes precedence over
        // NOT_ALLOWED.
        if (!allowed(purpose)) return NetResult.Fail(NetError.OFF)
        if (!Hosts.ok(url)) return NetResult.Fail(NetError.NOT_ALLOWED)
        val host = runCatching { URL(url).host.lowercase() }.getOrNull()
        // A caller-supplied Ocp-Apim key header is only allowed for
        // api.odot.state.or.us, only for a keyed purpose, and never together
        // with a query key.
        if (extra.keys.any { it.equals("Ocp-Apim-Subscription-Key", true) }) {
            val keyedPurpose = purpose in KeyHeader.KEYED_PURPOSES
            val okPair = host == "api.odot.state.or.us" && keyedPurpose && queryKey == null
            if (!okPair) return NetResult.Fail(NetError.NOT_ALLOWED)
        }
        // Validate any query-key host/purpose/leak coherence BEFORE the network.
        val qkHost = queryKeyHost?.lowercase()
        if (queryKey != null) {
            if (qkHost == null || qkHost !in Hosts.allowed) return NetResult.Fail(NetError.NOT_ALLOWED)
            // An unparseable url gives a null host, which never matches, so a keyed call to it
            // fails.
            if (host != qkHost) return NetResult.Fail(NetError.NOT_ALLOWED)
            if (qkHost == "ctroads.org" && purpose !in KeyHeader.CT_PURPOSES) return NetResult.Fail(NetError.NOT_ALLOWED)
            if (qkHost == "511ny.org" && purpose !in KeyHeader.NY_PURPOSES) return NetResult.Fail(NetError.NOT_ALLOWED)
            // Only ctroads.org and 511ny.org accept a query key; other allowlisted hosts are
            // rejected here.
            if (qkHost != "ctroads.org" && qkHost != "511ny.org") return NetResult.Fail(NetError.NOT_ALLOWED)
            // The url itself must not already carry a key.
            val low = url.lowercase()
            // This is a plain substring match, so "key=" anywhere in the url, in any case, blocks
            // the call.
            if ("key=" in low) return NetResult.Fail(NetError.NOT_ALLOWED)
        }
        val keyedHere = extra.keys.any { it.equals("Ocp-Apim-Subscription-Key", true) } || queryKey != null
        // The key is appended only after the checks above, so the "key=" test sees the caller's
        // url alone.
        val finalUrl = if (queryKey != null) appendQueryKey(url, queryKey.queryValue()) else url

        val headers = buildMap {
            put("Cache-Control", "no-cache")
            ifModifiedSinceMs?.let { put("If-Modified-Since", HttpDate.format(it)) }
            // Added last, so an extra entry with the exact same name replaces Cache-Control or
            // If-Modified-Since.
            putAll(extra)
        }

        var attempt = 0
        var result: NetResult = NetResult.Fail(NetError.HTTP)
        // A negative retry count returns Fail(HTTP) without touching the transport, so calls stays
        // unchanged.
        if (retries < 0) return result
        while (true) {
            // prefs is read again on every attempt, so turning the purpose off between attempts
            // stops the loop with OFF.
            if (!allowed(purpose)) return NetResult.Fail(NetError.OFF) // re-check mid-retry (hard halt)
            calls.incrementAndGet() // once per transport.get
            try {
                val r = transport.get(finalUrl, headers, timeoutMs)
                if (r.code == 304) return NetResult.NotModified(clock())
                // The HTML test comes before the plain 2xx branch, so an HTML page never comes
                // back as Ok.
                when {
                    // A 2xx HTML body is not feed data.
                    r.code in 200..299 && FeedBody.looksLikeHtml(r.body) ->
                        return NetResult.Fail(if (host == "511ny.org") NetError.FEED_HTML else NetError.BAD_DATA, r.code)
                    r.code in 200..299 -> return NetResult.Ok(r.body, HttpDate.parse(r.headers["last-modified"]), clock())
                    r.code == 404 || r.code == 410 -> return NetResult.Fail(NetError.NOT_FOUND, r.code)
                    else -> {
                        // In-body invalid-key sentinel on a query-key call → key rejected for that host.
                        if (keyedHere && queryKey != null && FeedBody.isInvalidKey(r.code, r.body)) {
                            return NetResult.Fail(
                                if (qkHost == "ctroads.org") NetError.KEY_REJECTED_CT else NetError.KEY_REJECTED_NY, r.code,
                            )
                        }
                        // 401/403 on a header-key call, or any 401/403 on a keyed call → key rejected.
                        if (keyedHere && (r.code == 401 || r.code == 403)) {
                            val e = when {
                                // A header key and a query key never both reach here, since the
                                // earlier check rejects that pair.
                                extra.keys.any { it.equals("Ocp-Apim-Subscription-Key", true) } -> NetError.KEY_REJECTED
                                qkHost == "ctroads.org" -> NetError.KEY_REJECTED_CT
                                else -> NetError.KEY_REJECTED_NY
                            }
                            return NetResult.Fail(e, r.code)
                        }
                        // Explicit 429 on a KEYED call → distinct RATE_LIMITED.
                        if (keyedHere && r.code == 429) return NetResult.Fail(NetError.RATE_LIMITED, r.code)
                    }
                }
                // Any status not returned above, including 429 or 401 on an unkeyed call, is kept
                // as HTTP and retried.
                result = NetResult.Fail(NetError.HTTP, r.code)
            } catch (e: UnknownHostException) {
                // DNS failure: no network, no retry.
                return NetResult.Fail(NetError.NO_NETWORK)
            } catch (e: ConnectException) {
                // Connection refused: no network, retried.
                result = NetResult.Fail(NetError.NO_NETWORK)
            } catch (e: NoRouteToHostException) {
                // Like a DNS failure, no route ends the call without a retry.
                return NetResult.Fail(NetError.NO_NETWORK)
            } catch (e: SocketTimeoutException) {
                result = NetResult.Fail(NetError.TIMEOUT)
            } catch (e: SSLException) {
                // TLS failure, distinct from offline.
                result = NetResult.Fail(NetError.SECURE)
            } catch (e: IOException) {
                // An "eof" in the message points at a broken TLS handshake;
                // everything else counts as offline.
                val m = e.message ?: ""
                val looksTls = "eof" in m.lowercase()
                result = NetResult.Fail(if (looksTls) NetError.SECURE else NetError.NO_NETWORK)
            }
            // Total attempts are retries + 1; with the default retries = 1 there are at most two
            // transport.get calls.
            if (attempt >= retries) return result
            attempt++
        }
    }
}
