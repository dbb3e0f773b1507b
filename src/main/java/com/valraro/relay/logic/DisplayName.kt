package com.valraro.relay.logic

/**
 * Which name a call's person is shown under, decided in one place so every
 * screen shows the same name.
 *
 * Precedence: the typed name, then the server's name, then the suggestion.
 */
object DisplayName {
    /**
     * The first non-empty trimmed name, or null when no layer has one.
     */
    fun pick(typed: String?, server: String?, suggested: String?): String? =
        listOf(typed, server, suggested)
            .asSequence()
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .firstOrNull()

    /**
     * The suggestion for a call: its typed name, unless [CallCounterpartNames]
     * judges it as needing a name or nameless.
     */
    fun suggestion(raw: String?): String? =
        CallCounterpartNames.typedName(raw)
            ?.takeIf { !CallCounterpartNames.needsName(it) && !CallCounterpartNames.isNameless(it) }
}
