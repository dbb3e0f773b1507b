package com.valraro.relay.logic

/**
 * The pure source of truth for self-record output format and quality, keyed
 * by a stored format key.
 *
 * Sizes/bitrates are CBR ceilings.
 */
object RecorderFormat {

    /** One selectable format + quality. */
    enum class Option(val key: String, val extension: String, val sampleRate: Int, val bitRate: Int) {
        /** AMR-NB @ 8 kHz / 12.2 kbps. */
        AMR("amr", "amr", 8000, 12200),
        /** AAC @ 8 kHz / 16 kbps. */
        MP4_LO("mp4-lo", "m4a", 8000, 16000),
        /** AAC @ 16 kHz / 24 kbps. */
        MP4("mp4", "m4a", 16000, 24000),
        /** AAC @ 22.05 kHz / 32 kbps. DEFAULT. */
        MP4_HQ("mp4-hq", "m4a", 22050, 32000);

        /** ~MB per hour at the CBR [bitRate]. */
        val megabytesPerHour: Int get() = (bitRate * 3600L / 8 / 1_000_000).toInt()

        /**
         * AMR is the only option isAmr flags. forHelper swaps it for MP4_LO, the other 8 kHz
         * option, and HELPER_OPTIONS omits it, leaving three. megabytesPerHour floors its result:
         * AMR gives 12200 × 3600 / 8 = 5,490,000 bytes, so 5, and MP4_HQ gives 14.4, so 14.
         */
        val isAmr: Boolean get() = this == AMR
    }

    /** Default stored format: `mp4-hq` (AAC 22.05 kHz · 32 kbps). */
    val DEFAULT = Option.MP4_HQ

    /** All selectable formats, in declaration order. */
    val OPTIONS: List<Option> get() = Option.entries

    /** Resolve a pref [key] to its [Option], or [DEFAULT] for an
     *  unknown/empty/missing key. */
    fun of(key: String?): Option = Option.entries.find { it.key == key } ?: DEFAULT

    /** The format to use with the helper: AMR resolves to [Option.MP4_LO];
     *  every other [option] passes through. */
    fun forHelper(option: Option): Option =
        if (option.isAmr) Option.MP4_LO else option

    /** Every format but AMR, in declaration order. */
    val HELPER_OPTIONS: List<Option> get() = Option.entries.filter { !it.isAmr }

    /** [DEFAULT] when the given sample rate or bitrate differs from it, or null
     *  when both already match. */
    fun helperFallback(sampleRate: Int, bitRate: Int): Option? =
        DEFAULT.takeIf { it.sampleRate != sampleRate || it.bitRate != bitRate }
}
