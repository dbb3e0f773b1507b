/*
 * Checks that an answer proof is tied to the installed version of a dialer package, and that the
 * trace log stamps, drops and rolls its lines.
 */
package com.valraro.relay.helper

import android.app.Application
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HelperAnswerProofTraceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Registers a package with the given version in Robolectric's package manager; installing
     * again replaces the version.
     */
    private fun install(pkg: String, version: Long) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; longVersionCode = version })

    @Test fun proofHoldsForTheMarkedDialerVersion() {
        val dialer = "com.google.android.dialer"
        install(dialer, 5)
        assertFalse(HelperAnswerProof.proven(app, dialer))
        HelperAnswerProof.mark(app, dialer)
        assertTrue(HelperAnswerProof.proven(app, dialer))
        // A newer version of the same package voids the earlier mark.
        install(dialer, 6)
        assertFalse(HelperAnswerProof.proven(app, dialer))
        // A package that isn't installed has version 0, so nothing is stored or proven.
        HelperAnswerProof.mark(app, "org.example.gone")
        assertFalse(HelperAnswerProof.proven(app, "org.example.gone"))
    }

    @Test fun traceAppendsStampedLinesAndRolls() {
        // Clears the trace's private file by reflection, so the trace starts unattached and the
        // early line is dropped.
        HelperTrace::class.java.getDeclaredField("file").apply { isAccessible = true }.set(HelperTrace, null)
        HelperTrace.line("early", "dropped")
        HelperTrace.attach(app)
        val file = File(app.getExternalFilesDir("diag"), "relay-helper-trace.log")
        HelperTrace.line("tag", "first")
        // The stamp is month-day and time to the millisecond: 18 characters plus a space.
        assertTrue(file.readText().matches(Regex("""\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} tag first\n""")))
        // The padding pushes the log past its size limit, so the next line rolls it.
        file.appendText("x".repeat(512 * 1024))
        HelperTrace.line("tag", "second")
        // substring(19) strips the stamp, and only the new line remains in the fresh file.
        assertEquals(listOf("tag second"), file.readLines().map { it.substring(19) })
        assertTrue(File(file.path + ".1").readText().contains("tag first"))
    }
}
