package com.valraro.relay.logic

/**
 * Flags a plain-http base URL whose host is not loopback, mDNS or a private, link-local or CGNAT
 * IPv4 literal. No DNS lookups are made: a hostname reads as public.
 */
object HttpExposure {
    fun insecurePublicHttp(url: String): Boolean {
        val u = url.trim()
        if (!u.startsWith("http://", ignoreCase = true)) return false
        val rest = u.substring(7) // host is from here to the first path/query/fragment delimiter
        val cut = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (cut >= 0) rest.substring(0, cut) else rest
        val hostPort = authority.substringAfter('@') // drop userinfo@ if present
        val host = (when {
            hostPort.startsWith("[") -> hostPort.substringAfter('[').substringBefore(']') // [::1]:8866
            else -> hostPort.substringBefore(':') // host:port
        }).lowercase().trimEnd('.') // absolute-DNS trailing dot: localhost. == localhost
        if (host.isBlank()) return false
        // IPv6: only `::1` counts as loopback; any other colon-literal reads public.
        if (host == "localhost" || host == "::1" || host.endsWith(".local")) return false // loopback / mDNS
        val ip = host.split(".").takeIf { p -> p.size == 4 && p.all { it.length in 1..3 && it.all(Char::isDigit) } }
            ?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 4 && it.all { b -> b in 0..255 } }
        if (ip != null) {
            val (a, b) = ip
            val rfc1918 = a == 127 || a == 10 ||
                (a == 172 && b in 16..31) ||
                (a == 192 && b == 168) ||
                (a == 169 && b == 254) ||  // link-local
                (a == 100 && b in 64..127) // CGNAT
            return !rfc1918 // any other IPv4 literal -> public
        }
        return true // hostname or other literal -> public
    }
}
