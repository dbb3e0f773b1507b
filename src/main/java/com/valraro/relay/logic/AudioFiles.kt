/*
 * Sorts file extensions, ignoring case, into recorded audio, importable audio and candidates for
 * balancing, and maps import extensions to the ones used for storage.
 */
package com.valraro.relay.logic

object AudioFiles {
    /**
     * The order matters for names, which builds candidate file names for an id in this order.
     */
    val EXTENSIONS = listOf("m4a", "amr", "mp3", "wav", "3gp", "aac", "ogg", "opus")

    val IMPORT_EXTENSIONS = setOf("m4a", "mp4", "aac", "amr", "3gp", "mp3", "ogg", "opus", "wav")

    val AUDIO_MIMES = setOf("audio/mp4a-latm", "audio/3gpp")

    val DECODE_MIMES = AUDIO_MIMES + setOf("audio/mpeg", "audio/vorbis", "audio/opus")

    private val BALANCE_EXTENSIONS = setOf("m4a", "amr", "3gp", "aac", "mp3", "ogg", "opus")

    const val BALANCE_MAX_BYTES = 8L * 1024 * 1024
    const val BALANCE_MAX_MS = 30L * 60_000

    const val PART = "part"

    /**
     * With the default zero size and duration, only the extension decides; wav is never
     * balanceable.
     */
    fun balanceable(extension: String, bytes: Long = 0, durationMs: Long = 0): Boolean {
        val ext = extension.lowercase()
        return ext in BALANCE_EXTENSIONS &&
            bytes <= BALANCE_MAX_BYTES && durationMs <= BALANCE_MAX_MS
    }

    fun isAudio(extension: String): Boolean = extension.lowercase() in EXTENSIONS

    fun isAudioOrPart(extension: String): Boolean {
        val ext = extension.lowercase()
        return ext in EXTENSIONS || ext == PART
    }

    fun names(id: String): List<String> = EXTENSIONS.map { "$id.$it" }

    /**
     * Returns null for null, blank or unrecognised extensions.
     */
    fun normalize(extension: String?): String? =
        extension?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it in EXTENSIONS }

    fun importTarget(extension: String?): String? {
        val ext = extension?.trim()?.lowercase()
        if (ext == null || ext !in IMPORT_EXTENSIONS) return null
        // mp4 imports are stored under the m4a extension; other accepted extensions pass through
        // trimmed and lowercased.
        return if (ext == "mp4") "m4a" else ext
    }
}
