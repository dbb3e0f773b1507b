package com.valraro.relay.logic

/**
 * The call services that the code names (the phone, the messengers and other VoIP apps, with their
 * packages and labels) and the rules for a call counterpart's name. The messengers' labels are
 * those of [MessengerFolders].
 */
object CallCounterpartNames {
    /**
     * Key of the plain phone service; labelOf checks it before anything else, so the phone keeps
     * its own label.
     */
    private const val PHONE = "phone"
    /**
     * Taken from ClarityLevel, so both objects use one key for an unrecognised service.
     */
    private const val UNKNOWN = ClarityLevel.UNKNOWN_SERVICE

    /** Each messenger service's package, and those of the VoIP apps that [MessengerChoices] offers. */
    private val PACKAGES = linkedMapOf(
        "kakao" to "com.kakao.talk", "zalo" to "com.zing.zalo", "wechat" to "com.tencent.mm",
        "whatsapp" to "com.whatsapp", "telegram" to "org.telegram.messenger",
        "line" to "jp.naver.line.android", "viber" to "com.viber.voip",
        "teams" to "com.microsoft.teams", "discord" to "com.discord", "instagram" to "com.instagram.android",
    )

    /** Every service that the code names ([ImportNames.CUBE_SERVICES]), with "unknown" last. */
    val services: List<String> = ImportNames.CUBE_SERVICES.values.distinct()

    /** Names that stand for no name at all, compared after [CalleePolicy.norm]. */
    private val NAMELESS = setOf(
        "unknown", "unknown contact", "unknown number", "private number",
        "알 수 없음", "발신번호 표시제한", "발신자 정보 없음",
    ).map(CalleePolicy::norm).toSet()

    /** [s] when it names a known service, else "unknown". */
    fun serviceOrUnknown(s: String): String = s.takeIf { it in services } ?: UNKNOWN

    /** The messenger service of [pkg], or null for any other package. */
    fun serviceOf(pkg: String): String? = PACKAGES.entries.firstOrNull { it.value == pkg }?.key

    /** The package of a messenger [service], or null. */
    fun packageOf(service: String): String? = PACKAGES[service]

    /**
     * The service's display label: the [MessengerFolders] label for its messengers, else its name
     * with a capital first letter. "unknown" and unknown services read as a plain call.
     */
    fun labelOf(service: String): String = when (service) {
        // Checked first, so the phone never reaches the package lookup below.
        PHONE -> "전화"
        // Both the unknown key and any key outside services get the generic call label here,
        // before the package lookup. So a package listed in PACKAGES gives no messenger label
        // unless its key is also in services.
        UNKNOWN, !in services -> "통화"
        else -> packageOf(service)?.let(MessengerFolders::labelOfPackage) ?: service.replaceFirstChar(Char::uppercaseChar)
    }

    /** The name as typed: trimmed, or null when nothing is left. */
    fun typedName(raw: String?): String? = raw?.trim()?.takeIf { it.isNotEmpty() }

    /** A name that is only a number still needs a real name. */
    fun needsName(name: String): Boolean = CalleeNumbers.isNumber(name)

    /** No name: null, blank, or a stand-in such as "Unknown". */
    fun isNameless(name: String?): Boolean = name.isNullOrBlank() || CalleePolicy.norm(name) in NAMELESS
}
