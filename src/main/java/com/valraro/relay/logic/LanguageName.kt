package com.valraro.relay.logic

import java.util.Locale

object LanguageName {

    /** Languages named with their region or script when the locale has one. */
    private val REGIONAL = setOf("zh")

    /** The [locale]'s language named in that same locale, first letter capitalised. */
    fun of(locale: Locale): String {
        // An undetermined language yields an empty name rather than a root-locale name.
        if (locale.language.isEmpty()) return ""
        val name = if (locale.language in REGIONAL) {
            when {
                // For zh, the region or script is part of the name, so different variants keep
                // distinct labels.
                locale.country.isNotEmpty() -> locale.getDisplayName(locale)
                locale.script.isNotEmpty() -> locale.getDisplayName(locale)
                else -> locale.getDisplayLanguage(locale)
            }
        } else {
            locale.getDisplayLanguage(locale)
        }
        if (name.isEmpty()) return name
        val first = name[0]
        // Only a lowercase first letter is changed; the rest of the name is kept as the locale
        // gives it.
        val head = if (first.isLowerCase()) first.titlecase(locale) else first.toString()
        return head + name.substring(1)
    }

    /**
     * An empty tag gives a locale with an empty language, so the result is empty.
     */
    fun of(tag: String): String = of(Locale.forLanguageTag(tag))
}
