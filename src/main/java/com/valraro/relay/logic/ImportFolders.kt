package com.valraro.relay.logic

/**
 * CANDIDATES must stay non-empty, because initial falls back to first(), which throws on an empty
 * list.
 */
object ImportFolders {

    /**
     * Folders where a recorder's calls usually live, in order of preference.
     */
    val CANDIDATES = listOf(
        "Documents/CubeCallRecorder",
        "CubeCallRecorder",
        "Recordings/Call",
        "Call",
    )

    /**
     * The folder to open the picker on: the first candidate that `exists`,
     * else the first candidate. A probe that throws counts as missing.
     */
    fun initial(exists: (String) -> Boolean): String =
        CANDIDATES.firstOrNull { runCatching { exists(it) }.getOrDefault(false) }
            ?: CANDIDATES.first()
}
