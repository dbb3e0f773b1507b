package com.valraro.relay.logic

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

/**
 * The on-disk cache of a part's peaks, one `.peaks` file per part id.
 *
 * File format:
 *
 *   magic "TWAV" · version byte · audio file length · audio file
 *   lastModified · level count (unsigned short) · levels in dB, -100..0
 *
 * A cache file is only valid for the audio file whose length and
 * lastModified it records.
 */
object WaveformCache {

    const val VERSION = 1
    private val MAGIC = byteArrayOf('T'.code.toByte(), 'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte())
    private const val SUFFIX = ".peaks"
    private const val TEMP = ".tmp"

    /** The long-form id shape cache file names carry. */
    private val idPattern =
        Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

    /** The audio file a cache entry was made from: its length and lastModified. */
    data class Key(val length: Long, val modified: Long)

    /** Extracts the id a cache file name belongs to, for the orphan sweep. */
    fun idOf(fileName: String): String? {
        val id = when {
            fileName.endsWith(SUFFIX + TEMP) -> fileName.removeSuffix(SUFFIX + TEMP)
            fileName.endsWith(SUFFIX) -> fileName.removeSuffix(SUFFIX)
            else -> return null
        }
        // Names not of the id shape give null, so foreign files are never swept.
        return id.takeIf { it.matches(idPattern) }
    }

    fun name(id: String): String = id + SUFFIX

    /** Both file names of an id: the cache file and its temp file. */
    fun names(id: String): List<String> = listOf(name(id), name(id) + TEMP)

    /** Serializes one part's peaks together with the key of its audio file. */
    fun encode(key: Key, peaksDb: ByteArray): ByteArray {
        // The count is stored as an unsigned short, so at most 65535 levels.
        require(peaksDb.size <= 0xFFFF)
        // The header is 4 magic + 1 version + 8 + 8 + 2 count = 23 bytes.
        val out = ByteArrayOutputStream(MAGIC.size + 1 + 8 + 8 + 2 + peaksDb.size)
        DataOutputStream(out).use {
            it.write(MAGIC)
            it.writeByte(VERSION)
            it.writeLong(key.length)
            it.writeLong(key.modified)
            it.writeShort(peaksDb.size)
            it.write(peaksDb)
        }
        return out.toByteArray()
    }

    /**
     * Parses a cache file, or null when it is unreadable, written by a
     * different version, or does not belong to the audio file [key]
     * names.
     */
    fun decode(bytes: ByteArray, key: Key): ByteArray? = try {
        val buffer = ByteBuffer.wrap(bytes)
        val magic = ByteArray(MAGIC.size)
        buffer.get(magic)
        val version = buffer.get()
        val length = buffer.long
        val modified = buffer.long
        // Masking reads the count back as unsigned, so 65535 is not read as -1.
        val count = buffer.short.toInt() and 0xFFFF
        when {
            !magic.contentEquals(MAGIC) || version != VERSION.toByte() -> null
            // A different length or lastModified means the audio changed after the cache was
            // written.
            Key(length, modified) != key -> null
            // The levels must fill the rest exactly, so truncated or padded files and empty ones
            // are rejected.
            count == 0 || buffer.remaining() != count -> null
            else -> {
                val levels = ByteArray(count)
                buffer.get(levels)
                // A level outside -100..0 dB makes the whole file invalid.
                levels.takeIf { level -> level.all { it in -100..0 } }
            }
        }
    } catch (e: BufferUnderflowException) {
        // Reached when the file is shorter than its header or magic.
        null
    }

    /** The cache key of a session: its part ids, sizes and durations. */
    fun sessionKey(parts: List<PartKey>): String =
        parts.joinToString("|") { "${it.id}:${it.sizeBytes}:${it.durationMs}" }

    /** What [sessionKey] needs to know about one part. */
    data class PartKey(val id: String, val sizeBytes: Long, val durationMs: Long)

    /**
     * Cache file names whose audio is gone: none of the id's audio file
     * names and no `.part` file for it remain.
     */
    fun orphans(fileNames: Collection<String>): List<String> {
        /**
         * A hash set makes each name lookup constant time.
         */
        val all = fileNames.toHashSet()
        return fileNames.filter { name ->
            val id = idOf(name) ?: return@filter false
            AudioFiles.names(id).none { it in all } && id + ".part" !in all
        }
    }
}
