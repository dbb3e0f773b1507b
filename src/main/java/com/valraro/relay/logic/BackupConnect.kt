package com.valraro.relay.logic

/**
 * Decides whether connecting resumes the existing backup progress or starts FRESH.
 * Compares case-insensitively so the same account typed with different case still resumes.
 */
object BackupConnect {

    enum class Mode { RESUME, FRESH }

    /** If [stored] matches the non-blank [email] (trimmed, case-insensitive), resume; otherwise start fresh. */
    fun mode(stored: String, email: String): Mode {
        // A blank email always starts fresh, even against a blank stored value; differences only
        // in case or surrounding spaces still resume.
        val sameAccount = email.isNotBlank() && stored.trim().equals(email.trim(), ignoreCase = true)
        return if (sameAccount) Mode.RESUME else Mode.FRESH
    }

    /** Whether to ask about earlier recordings: only on a FRESH connect with an actual backlog ([earlier] > 0). */
    fun asksEarlier(fresh: Boolean, earlier: Int): Boolean = fresh && earlier > 0
}
