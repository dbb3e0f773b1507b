/*
 * Parses release metadata from string maps, decides whether that release is newer than the
 * installed code, and tracks check timing in a State that save and restore turn into string maps
 * and back. A check result goes through classify into afterCheck, and shouldCheck uses the stored
 * attempt time and failure to decide when to check again. When a download runs, copyVerified
 * streams it while hashing, and verifyIdentity then compares facts read from the downloaded and
 * installed APKs against the release.
 */
package com.valraro.relay.logic

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Downloaded bytes are untrusted until they match the release's size and SHA-256, and the
 * downloaded APK has the installed package, the release's versionCode and versionName, a newer
 * code than the installed APK, the expected signer on both APKs, and a non-debuggable state.
 */
object UpdatePolicy {
    /**
     * Both the declared size in release() and the running byte count in copyVerified are held to
     * this 128 MiB cap.
     */
    const val MAX_APK_BYTES = 128L * 1024L * 1024L
    const val SUCCESS_INTERVAL_MS = 60L * 60L * 1_000L
    const val FAILURE_INTERVAL_MS = 60L * 1_000L
    const val OPEN_INTERVAL_MS = 60L * 1_000L
    /**
     * Only lowercase hex is matched, so callers lowercase the digests before testing them.
     */
    private val sha256Pattern = Regex("[0-9a-f]{64}")

    data class Release(val code: Int, val name: String, val note: String, val size: Long, val sha256: String, val signerSha256: String)

    /**
     * Any missing or malformed field yields null. Only the note may be absent, and it then becomes
     * empty. For example, a size of "0" is rejected.
     */
    fun release(fields: Map<String, String>): Release? {
        val code = fields["code"]?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        val name = fields["name"]?.takeIf { it.isNotBlank() && it.length <= 80 && it.none(Char::isISOControl) } ?: return null
        val note = fields["note"].orEmpty().takeIf { it.length <= 4096 } ?: return null
        val size = fields["size"]?.toLongOrNull()?.takeIf { it in 1..MAX_APK_BYTES } ?: return null
        val hash = fields["sha256"]?.lowercase()?.takeIf(sha256Pattern::matches) ?: return null
        val signer = fields["signer_sha256"]?.lowercase()?.takeIf(sha256Pattern::matches) ?: return null
        return Release(code, name, note, size, hash, signer)
    }

    /**
     * A release code equal to the installed code counts as up to date.
     */
    fun classify(release: Release, installedCode: Int): Result =
        if (release.code > installedCode) Result.Available(release) else Result.UpToDate(release.code)

    data class State(
        val release: Release? = null,
        val lastSuccessAt: Long = 0L,
        val lastAttemptAt: Long = 0L,
        val failure: String = "",
    )

    /**
     * A success replaces the whole state, which clears the failure and, when up to date, the
     * stored release. A failure keeps the previous release and lastSuccessAt and updates only the
     * attempt time and message.
     */
    fun afterCheck(previous: State, result: Result, now: Long) = when (result) {
        is Result.Available -> State(result.release, lastSuccessAt = now, lastAttemptAt = now)
        is Result.UpToDate -> State(null, lastSuccessAt = now, lastAttemptAt = now)
        is Result.Failed -> previous.copy(lastAttemptAt = now, failure = result.message)
    }

    /**
     * This hides a stored release once the installed code has reached or passed it.
     */
    fun visibleRelease(state: State, installedCode: Int) =
        state.release?.takeIf { it.code > installedCode }

    fun shouldCheck(state: State, now: Long, force: Boolean = false, opened: Boolean = false): Boolean {
        // A state that was never attempted (0), or a clock now earlier than the last attempt,
        // triggers a check.
        if (force || state.lastAttemptAt <= 0L || now < state.lastAttemptAt) return true
        // Example: a clean attempt at t=0 gives the next check at 3,600,000 ms. After a failure,
        // or when opened, the next check comes at 60,000 ms.
        val interval = if (state.failure.isEmpty() && !opened) SUCCESS_INTERVAL_MS else FAILURE_INTERVAL_MS
        return now - state.lastAttemptAt >= interval
    }

    /**
     * Returns null if there was never a success or if the clock is earlier than lastSuccessAt.
     */
    fun checkedAgo(state: State, now: Long) = state.lastSuccessAt.takeIf { it > 0L }?.let(now::minus)?.takeIf { it >= 0L }

    fun save(state: State): Map<String, String> = buildMap {
        put("format", "1")
        put("last_success_at", state.lastSuccessAt.toString())
        put("last_attempt_at", state.lastAttemptAt.toString())
        put("failure", state.failure)
        // Release fields use the same keys that release() reads, so restore can parse them again.
        state.release?.let {
            put("code", it.code.toString())
            put("name", it.name)
            put("note", it.note)
            put("size", it.size.toString())
            put("sha256", it.sha256)
            put("signer_sha256", it.signerSha256)
        }
    }

    fun restore(fields: Map<String, String>): State? {
        if (fields["format"] != "1") return null
        val success = fields["last_success_at"]?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val attempt = fields["last_attempt_at"]?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val failure = fields["failure"]?.takeIf { it.length <= 1_000 } ?: return null
        // If any of these keys is present, the full release must parse. A partial set makes the
        // whole restore fail rather than silently dropping the release.
        val hasRelease = listOf("code", "name", "size", "sha256", "signer_sha256").any(fields::containsKey)
        val release = if (hasRelease) release(fields) ?: return null else null
        return State(release, success, attempt, failure)
    }

    sealed interface Result {
        data class Available(val release: Release) : Result
        data class UpToDate(val code: Int) : Result
        data class Failed(val message: String) : Result
    }

    enum class Rejection { METADATA, SIZE, HASH, CANCELLED, IDENTITY, SIGNER, DEBUGGABLE }
    class VerificationException(val reason: Rejection) : Exception(reason.name)

    @Throws(VerificationException::class, IOException::class, NoSuchAlgorithmException::class)
    fun copyVerified(
        input: InputStream,
        output: OutputStream,
        release: Release,
        active: () -> Boolean = { true },
    ) {
        // Checked again here because Release's public constructor skips the checks in release().
        if (release.size !in 1..MAX_APK_BYTES || !release.sha256.matches(sha256Pattern)) throw VerificationException(Rejection.METADATA)
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        var copied = 0L
        // active is polled before each read. If it returns false, the copy ends with CANCELLED
        // even though bytes may already be in output.
        while (active()) {
            val read = input.read(buffer)
            if (read >= 0) {
                if (read != 0) {
                    copied += read
                    // The size is checked before the write, so no byte past the declared size
                    // reaches output.
                    if (copied > release.size || copied > MAX_APK_BYTES) throw VerificationException(Rejection.SIZE)
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
                continue
            }
            // A negative read means end of stream, and only then are the total size and the digest
            // judged.
            if (copied != release.size) throw VerificationException(Rejection.SIZE)
            // Both sides are lowercase hex, so a plain string comparison is enough.
            if (digest.digest().toHex() != release.sha256) throw VerificationException(Rejection.HASH)
            return
        }
        // The copy was stopped before the end of the stream was reached.
        throw VerificationException(Rejection.CANCELLED)
    }

    data class ApkIdentity(val packageName: String, val code: Long, val name: String?, val signers: Set<String>, val debuggable: Boolean)

    @Throws(VerificationException::class)
    fun verifyIdentity(release: Release, apk: ApkIdentity, installed: ApkIdentity) {
        if (apk.packageName != installed.packageName || apk.code != release.code.toLong() ||
            apk.name != release.name || apk.code <= installed.code
        ) throw VerificationException(Rejection.IDENTITY)
        if (apk.debuggable) throw VerificationException(Rejection.DEBUGGABLE)
        /**
         * The signer set must be exactly this one digest on both APKs, so an extra signer also
         * fails.
         */
        val expected = setOf(release.signerSha256)
        if (!release.signerSha256.matches(sha256Pattern) ||
            apk.signers != expected || installed.signers != expected
        ) throw VerificationException(Rejection.SIGNER)
    }

    /**
     * Each byte becomes two lowercase hex digits, with the sign masked off. For example, byte -1
     * becomes 255, written "ff".
     */
    @Throws(IOException::class)
    fun ByteArray.toHex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
