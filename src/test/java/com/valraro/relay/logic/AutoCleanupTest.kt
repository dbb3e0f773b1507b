/*
 * Checks which items AutoCleanup.due deletes for a given timeout, and how AutoCleanup.of reads a
 * timeout from text.
 */
package com.valraro.relay.logic

import org.junit.Assert.assertEquals
import org.junit.Test

class AutoCleanupTest {
    @Test fun deletesOnlyUnprotectedItemsPastTheTimeout() {
        val day = 86_400_000L
        val now = 100 * day
        val items = listOf(
            AutoCleanup.Item("old", false, now - 8 * day),
            AutoCleanup.Item("starred", true, now - 8 * day),
            AutoCleanup.Item("held", false, now - 8 * day, held = true),
            AutoCleanup.Item("imported", false, now - 8 * day, imported = true),
            AutoCleanup.Item("backed", false, now - 8 * day, imported = true, backedUp = true),
            AutoCleanup.Item("exact", false, now - 7 * day),
        )
        // Only the plain old item and the imported one that is backed up are due. The item exactly
        // seven days old is kept, so its age must exceed the timeout. A one-day timeout returns
        // nothing at all.
        assertEquals(listOf("old", "backed"), AutoCleanup.due(items, now, 7 * day))
        assertEquals(emptyList<String>(), AutoCleanup.due(items, now, day))
        assertEquals(listOf(7 * day, 0L), listOf(" ${7 * day} ", "5").map(AutoCleanup::of))
    }
}
