/*
 * Draws a random verifier from the unreserved alphabet, and hashes it with SHA-256 into the
 * URL-safe, unpadded S256 challenge.
 */
package com.valraro.relay.logic

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE(RFC 7636, S256) verifier/challenge.
 */
object Pkce {

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

    /** CSPRNG로 만드는 verifier (RFC 7636 unreserved, 43~128자). */
    fun verifier(random: SecureRandom = SecureRandom(), length: Int = 64): String {
        require(length in 43..128) { "verifier 길이는 43~128자입니다" }
        val sb = StringBuilder(length)
        // Each pick is uniform over the 66-character alphabet, about 6 bits each, so the
        // 64-character default gives roughly 386 bits.
        repeat(length) { sb.append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        return sb.toString()
    }

    /** challenge = BASE64URL-NOPAD( SHA-256( verifier ) ). */
    fun challenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        // The 32-byte digest always encodes to 43 characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }
}
