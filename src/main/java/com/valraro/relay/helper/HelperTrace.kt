package com.valraro.relay.helper

import android.content.Context
import com.valraro.relay.logic.HelperContract
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends timestamped diagnostic lines to a file in the app's external files,
 * moving it aside to a ".1" file once it exceeds MAX_BYTES.
 */
object HelperTrace {
    /**
     * Checked before each append, so the file can pass 524,288 bytes by one line. Only one .1
     * backup is kept, and renameTo's result is ignored.
     */
    private const val MAX_BYTES = 512 * 1024

    @Volatile
    private var file: File? = null
    private val lock = Any()

    fun attach(ctx: Context) {
        // Only the first successful attach sets the file; a failure leaves tracing off.
        if (file == null) runCatching { file = File(ctx.getExternalFilesDir("diag"), HelperContract.TRACE_FILE) }
    }

    fun line(tag: String, message: String) {
        // Lines logged before attach are dropped.
        val f = file ?: return
        val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        synchronized(lock) {
            // Any failure drops the line, so callers never see an exception.
            runCatching {
                if (f.length() > MAX_BYTES) f.renameTo(File(f.parentFile, f.name + ".1"))
                val text = "$stamp $tag $message\n"
                try {
                    f.appendText(text)
                } catch (e: IOException) {
                    // If the existing file is not writable, replace it and retry once.
                    if (f.exists() && !f.canWrite() && f.delete()) f.appendText(text) else throw e
                }
            }
        }
    }
}
