/*
 * Keeps a per-package proof in private SharedPreferences. mark stores the package's current proof
 * key and a wall-clock timestamp. proven rebuilds the key and passes the stored key, the current
 * key, the stored time and now to OutgoingAnswer.proofValid. Both rebuild the key on every call
 * from the installed version code and the system locale.
 */
package com.valraro.relay.helper

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build

import com.valraro.relay.logic.OutgoingAnswer

/**
 * Stores and checks the outgoing-answer proof per package.
 */
internal object HelperAnswerProof {
    private const val PREFS = "relay-helper-answer"
    private const val KEY = "proof."
    private const val AT = "proofAt."

    fun mark(ctx: Context, pkg: String) {
        val key = currentKey(ctx, pkg)
        // An empty key is not stored; only a trace line is written.
        if (key.isEmpty()) {
            HelperTrace.line("answer-proof", "skip pkg=$pkg version=?")
            return
        }
        // Exceptions from opening or editing the preferences are dropped; apply writes in the
        // background.
        runCatching {
            prefs(ctx).edit()
                .putString(KEY + pkg, key)
                .putLong(AT + pkg, System.currentTimeMillis())
                .apply()
        }
    }

    fun proven(ctx: Context, pkg: String): Boolean =
        runCatching {
            val pre = prefs(ctx)
            OutgoingAnswer.proofValid(
                pre.getString(KEY + pkg, null),
                currentKey(ctx, pkg),
                pre.getLong(AT + pkg, 0L),
                System.currentTimeMillis(),
            )
        }.getOrDefault(false)

    /** Proof key built from the package, its version code and the system locale tag. */
    private fun currentKey(ctx: Context, pkg: String): String {
        // Falls back to 0 when the package is not installed or the lookup throws.
        val versionCode = runCatching {
            val info = ctx.packageManager.getPackageInfo(pkg, 0)
            // longVersionCode exists only from API 28; older releases widen the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        }.getOrDefault(0L)
        // Uses the first system locale, not the app's own locale, and falls back to an empty tag
        // on failure.
        val localeTag = runCatching {
            Resources.getSystem().configuration.locales[0].toLanguageTag()
        }.getOrDefault("")
        return OutgoingAnswer.proofKey(pkg, versionCode, localeTag)
    }

    /**
     * Going through the application context means the same preferences file is used whichever
     * Context is passed in.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
