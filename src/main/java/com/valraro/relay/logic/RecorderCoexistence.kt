package com.valraro.relay.logic

/**
 * Pure coexistence policy: detects known call-recorder packages among the
 * enabled components of a flat component-list string.
 */
object RecorderCoexistence {

    /** Cube's helper package, the only one [fallbackName] can name. */
    const val CUBE_HELPER = "com.catalinagroup.callrecorder.helper"

    /** Known call-recorder packages, in the order [conflicting] reports them. */
    val KNOWN = listOf(
        CUBE_HELPER,
        "com.nll.helper",
        "com.lma.callrecorder",
        "com.smsrobot.callu",
        "com.github.axet.callrecorder",
    )

    /** User-facing name for a package. Null when unknown — the caller then
     *  renders its own line rather than inventing a name. */
    fun fallbackName(pkg: String): String? = when (pkg) {
        CUBE_HELPER -> "Cube ACR Helper"
        else -> null
    }

    /** Package portions of a flat component-list string
     *  (`pkg/cls:pkg2/cls2:…`). Blank / malformed entries are dropped; order
     *  is preserved and duplicates removed. */
    fun enabledPackages(flat: String?): List<String> = (flat ?: "")
        .split(':')
        .mapNotNull { it.trim().substringBefore('/', missingDelimiterValue = "").trim().takeIf { p -> p.isNotEmpty() } }
        .distinct()

    /** The [KNOWN] packages present in [flat], in [KNOWN] order. */
    fun conflicting(flat: String?): List<String> {
        // Null or blank input gives an empty list. Entries without a '/' never match. The result
        // follows KNOWN order, not the order in flat.
        val present = enabledPackages(flat).toSet()
        return KNOWN.filter { it in present }
    }
}
