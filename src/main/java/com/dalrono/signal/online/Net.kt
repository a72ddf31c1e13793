package com.dalrono.signal.online

import java.net.URLEncoder

/**
 * Appends the key as a URL-encoded `key` query parameter. The result
 * contains the key, so it must not be logged or shown to the user.
 */
fun appendQueryKey(url: String, key: String): String {
    // URLEncoder uses form encoding, where a space becomes "+". A literal "+" is already "%2B", so
    // only spaces change: "a b+c" becomes "a%20b%2Bc".
    val encoded = URLEncoder.encode(key, Charsets.UTF_8.name()).replace("+", "%20")
    // Any existing '?' is taken to start the query, so the key is added with '&'.
    val separator = if (url.contains('?')) '&' else '?'
    return "$url${separator}key=$encoded"
}
