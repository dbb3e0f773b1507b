/*
 * Decides whether one recording matches a free-text query and an optional service or today filter.
 * matches first applies the filter, then splits the query into normalized terms and requires each
 * term to appear in the counterpart, note, transcript, service names and aliases, or one of the
 * date forms built by dateForms and monthNames. Every text side and every term passes through
 * normalize, so accents, case and punctuation never affect a hit. Day comparisons use dayKey
 * strings in the given zone.
 */
package com.valraro.relay.logic

import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Free-text search over a single recording: counterpart, note, transcript,
 * service names and aliases, and the date the call started.
 */
object RecordingSearch {

    /** Filter value that keeps only calls started today, from any service. */
    const val TODAY = "@today"

    /** No service filter. */
    const val ANY = ""

    fun normalize(text: String): String {
        // Decomposing first lets accents split off as separate marks, which the filter drops
        // before recomposing; for example "Đà Nẵng" becomes "danang", since Đ has no decomposition
        // and is mapped by the explicit replace after lowercasing.
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
        val withoutMarks = decomposed.filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            .let { Normalizer.normalize(it, Normalizer.Form.NFC) }
            .lowercase(Locale.ROOT)
            .replace('đ', 'd')
        return buildString(withoutMarks.length) {
            // Only letters and digits survive, so spaces and punctuation disappear and "3/5"
            // normalizes to "35".
            for (ch in withoutMarks) if (ch.isLetterOrDigit()) append(ch)
        }
    }

    /** Date forms that start with a letter match by prefix, or anywhere for
     *  tokens of three or more characters; other forms match anywhere. */
    private fun dateHit(form: String, token: String): Boolean {
        val first = form.firstOrNull()
        // A letter-first form such as "today" matches "to" by prefix and "day" by containment, but
        // not the two-letter "da".
        return if (first != null && first.isLetter()) {
            form.startsWith(token) || (token.length >= 3 && token in form)
        } else {
            token in form
        }
    }

    /** Whether [name] equals any of [names] once both are normalized. */
    fun samePerson(name: String, names: List<String?>): Boolean {
        val target = normalize(name)
        // A name that normalizes to empty never matches, even against another empty name.
        return target.isNotEmpty() && names.any { it != null && normalize(it) == target }
    }

    fun matches(
        counterpart: String,
        serviceLabel: String,
        serviceKey: String,
        startedAt: Long,
        text: String,
        filter: String = ANY,
        now: Long,
        zone: TimeZone = TimeZone.getDefault(),
        note: String = "",
        transcript: String = "",
    ): Boolean {
        if (filter == TODAY) {
            // The TODAY filter ignores the service; any other non-empty filter must equal
            // serviceKey exactly.
            if (dayKey(startedAt, zone) != dayKey(now, zone)) return false
        } else if (filter.isNotEmpty() && filter != serviceKey) return false

        val terms = text.split(' ', '\t', '\n').map { normalize(it) }.filter { it.isNotEmpty() }
        // Terms that normalize to empty are dropped, so a query of only spaces or punctuation
        // passes whenever the filter does.
        if (terms.isEmpty()) return true

        val monthNames = monthNames(startedAt, zone).map { normalize(it) }

        val person = normalize(counterpart)
        val noteText = normalize(note)
        val speech = if (transcript.isEmpty()) "" else normalize(transcript)
        val service = (listOf(serviceLabel, serviceKey) + aliasOf(serviceKey))
            .joinToString(" ") { normalize(it) }
        val dates = dateForms(startedAt, now, zone).map { normalize(it) }

        // Every term has to be found somewhere.
        return terms.all { term ->
            when {
                person.contains(term) -> true
                noteText.contains(term) -> true
                speech.isNotEmpty() && speech.contains(term) -> true

                // Each name is normalized before joining with spaces, and a term never contains a
                // space, so a term matches within a single name or alias.
                service.contains(term) -> true
                dates.any { dateHit(it, term) } -> true
                // For a call on 5 March the names are "march5" and "5march", so "mar" hits while
                // "ma" does not.
                term.length >= 3 && monthNames.any { it.startsWith(term) } -> true
                else -> false
            }
        }
    }

    /** Search aliases for a service key, or none. */
    fun aliasOf(serviceKey: String): List<String> = aliases[serviceKey].orEmpty()

    private fun dateForms(at: Long, now: Long, zone: TimeZone): List<String> {
        val calendar = Calendar.getInstance(zone).apply { timeInMillis = at }
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // For month 3, day 5 these yield forms such as "0305", and the day-first ones below add
        // "53" and "0503".
        val forms = mutableListOf(
            String.format("%04d%02d%02d", year, month, day),
            String.format("%04d%02d", year, month),
            String.format("%02d%02d", month, day),
            String.format("%d월%d일", month, day),
            String.format("%d월", month),
            String.format("%d일", day),
        )
        forms += listOf(
            String.format("%d月%d日", month, day),
            String.format("%d月", month),
            String.format("th\u00E1ng%d", month),
            String.format("ng\u00E0y%d", day),
        )
        forms += listOf(
            // Day-first forms.
            String.format("%d%d", day, month),
            String.format("%02d%02d", day, month),
        )
        val onDay = dayKey(at, zone)
        // Today or yesterday words are added only when the call's day key equals now's day or the
        // day before it in the same zone.
        if (onDay == dayKey(now, zone)) forms += TODAY_WORDS
        if (onDay == previousDay(now, zone)) forms += YESTERDAY_WORDS
        return forms
    }

    /** Words that match a call started today. */
    private val TODAY_WORDS = listOf("오늘", "today", "h\u00F4mnay", "今天")

    /** Words that match a call started yesterday. */
    private val YESTERDAY_WORDS = listOf("어제", "yesterday", "h\u00F4mqua", "昨天")

    private fun monthNames(at: Long, zone: TimeZone): List<String> {
        val day = Calendar.getInstance(zone).apply { timeInMillis = at }.get(Calendar.DAY_OF_MONTH)
        val english = SimpleDateFormat("MMMM", Locale.ENGLISH).apply { timeZone = zone }.format(Date(at))
        val name = normalize(english)
        return listOf("${name}$day", "$day$name")
    }

    private fun previousDay(now: Long, zone: TimeZone): String {
        val calendar = Calendar.getInstance(zone).apply { timeInMillis = now }
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        return dayKey(calendar.timeInMillis, zone)
    }

    private fun dayKey(at: Long, zone: TimeZone): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = zone }.format(Date(at))

    private val aliases = mapOf(
        "phone" to listOf("전화", "통화", "휴대폰", "phone", "call"),
        "kakao" to listOf("카톡", "카카오", "카카오톡", "kakao"),
        "zalo" to listOf("잘로", "zalo"),
        "whatsapp" to listOf("왓츠앱", "왓츠", "와츠앱", "whatsapp"),
        "wechat" to listOf("위챗", "웨이신", "wechat"),
    )
}
