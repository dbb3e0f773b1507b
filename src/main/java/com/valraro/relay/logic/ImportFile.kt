package com.valraro.relay.logic

/**
 * One file offered to the import, with its optional [md5], [pairKey] and the
 * [folder] it was listed in.
 */
data class ImportFile(
    val key: String,
    val name: String,
    val size: Long,
    val modified: Long,
    val md5: String? = null,
    val pairKey: String? = null,
    val folder: String = "",
)
