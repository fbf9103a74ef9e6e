package com.syranix

import java.net.URI

object PlaybackPolicy {
    /** Returns the scheme://authority origin, or null when the URL has no http(s) host or carries user info, a query or a fragment. */
    fun origin(url: String): String? = runCatching {
        val u = URI(url)
        // A malformed URL throws, and runCatching turns that into null.
        if (u.scheme !in listOf("http", "https") || u.host.isNullOrBlank()) return null
        if (u.userInfo != null || u.fragment != null || u.query != null) return null
        "${u.scheme}://${u.rawAuthority}"
    }.getOrNull()

    /** Allows only /stream/ paths on the same origin as the edge, after dot segments (also percent-encoded ones) are resolved. */
    fun allowed(edge: String, playback: String): Boolean {
        val p = runCatching { URI(playback) }.getOrNull() ?: return false
        // Origins compare as raw authority strings, so "host" and "host:443" differ. A playback
        // URL with a query is rejected.
        return origin(edge) != null && origin(edge) == origin(playback)
            && URI(null, null, p.path, null).normalize().path.startsWith("/stream/")
    }
}
