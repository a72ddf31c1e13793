/*
 * Enumerates the ways an online fetch can fail, pairing each case with a fixed message in text
 * that tells the user what to do next.
 */
package com.dalrono.signal.online

/**
 * Online-fetch errors, each with a message the user can act on.
 */
enum class NetError(val text: String) {
    OFF("Online features are off. Nothing was sent."),
    NOT_ALLOWED("Blocked: not an official DOT/CHP HTTPS address."),
    NO_NETWORK("No network connection. Check Wi-Fi or mobile data."),
    TIMEOUT("The server took too long to answer (timeout). Try again."),
    NOT_FOUND("Not found (404): the source no longer publishes this."),
    SECURE("Couldn't make a secure (HTTPS) connection to the server. Try again shortly."),
    /**
     * Generic fallback: the message carries no status code, unlike the 404 and key-related
     * entries.
     */
    HTTP("The server returned an error."),
    BAD_DATA("The server's data couldn't be read."),
    /**
     * Key entries come in missing/rejected pairs per source, Oregon here, then CTroads and 511NY
     * below.
     */
    KEY_MISSING("No Oregon key yet: add your own TripCheck key in About → Advanced."),
    KEY_REJECTED("ODOT rejected the key (HTTP 401/403). Check or replace it in About → Advanced."),
    /**
     * The 15-minute wait appears here only as message text, so it must be kept in step wherever
     * the delay is set.
     */
    RATE_LIMITED("ODOT says too many requests (HTTP 429). EzRadar waits 15 min before asking again."),
    KEY_MISSING_CT("No CTroads key yet: add your own free developer key in About → Advanced. Until then nothing is sent to ctroads.org."),
    KEY_REJECTED_CT("CTroads rejected the key. Check or replace it in About → Advanced."),
    KEY_MISSING_NY("No 511NY key yet: add your own developer key in About → Advanced. Until then nothing is sent to 511ny.org."),
    KEY_REJECTED_NY("511NY rejected the key. Check or replace it in About → Advanced."),
    // The address answers with a web page instead of a data feed.
    FEED_HTML("This published address now returns a website, not a data feed. After NYSDOT approves a developer request they email the current address."),
}
