/*
 * Shows a setup screen that checks whether this app's accessibility service is turned on and
 * guides the user to the system screens needed to enable it. The on-screen state lives in one
 * Compose state value, facts, built by read() from Settings.Secure and the SETUP_PREFS
 * preferences. onCreate reads it once, and onResume starts a short polling loop that refreshes it
 * after the user comes back from settings. Each button handler first records its step in
 * SETUP_PREFS and then opens a system screen, so the next read() reflects what the user has
 * already tried.
 */
package com.valraro.relay.helper

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.valraro.relay.logic.HelperWatchPolicy
import com.valraro.relay.logic.OemAutostart
import com.valraro.relay.logic.SupportMail
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onResume polls every CHECK_LIMIT_MS / 8 = 500 ms until 4000 ms have passed, which gives roughly
 * nine reads at 0, 500, … 4000 ms.
 */
private const val CHECK_LIMIT_MS = 4000L
/**
 * Because this equals CHECK_LIMIT_MS, a not-ready reading is shown only on the last pass of the
 * loop, while a ready reading is shown at once.
 */
private const val CHECK_SETTLE_MS = 4000L
/**
 * Holds the wall-clock milliseconds of the last tap on the accessibility task, and 0 means it was
 * never tapped.
 */
private const val KEY_ACCESS_TRIED = "access-tried"
private const val KEY_AUTOSTART = "autostart-opened"
private const val KEY_RESTRICTED = "restricted-visited"
private const val PRIVACY_URL = "https://relay.example/privacy"
private const val SETUP_PREFS = "helper-setup"
/**
 * Example: if the task was tapped at 10000 and the clock now reads 15000, 5000 < 6000 and the
 * screen is not stuck yet; at 16000 and later it is stuck if the service is still off.
 */
private const val STUCK_GRACE_MS = 6000L
private const val SUPPORT_EMAIL = "info@relay.example"

// ── Layout ───────────────────────────────────────────────────────────────────

// Uses the formatted name when the task carries an argument for it.
@Composable
private fun taskName(task: Task): String =
    task.nameArg?.let { stringResource(task.name, it) } ?: stringResource(task.name)

@Composable
private fun Header() {
    Column(verticalArrangement = Arrangement.spacedBy(Gap.line)) {
        BrandLockup(name = stringResource(R.string.app_name))
        Text(
            text = stringResource(R.string.intro_lede),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Gap.line)) {
            Box(modifier = Modifier.padding(top = 2.dp)) {
                Glyph(resId = R.drawable.ic_lock, size = Size.iconSm, tint = MaterialTheme.colorScheme.primary)
            }
            Hint(text = stringResource(R.string.intro_safe))
        }
    }
}

/**
 * The pairs hold a string resource id and its click handler, and each optional part is drawn only
 * when it is non-null; a missing stuckMessage gives an empty title.
 */
@Composable
private fun StatusPanel(
    complete: Boolean,
    celebration: String,
    stuckMessage: String?,
    task: Task? = null,
    mark: Mark? = null,
    action: Pair<Int, () -> Unit>? = null,
    secondary: Pair<Int, () -> Unit>? = null,
    versionLabel: String? = null,
) {
    ToneCard(complete) {
        Text(
            text = if (complete) celebration else stuckMessage.orEmpty(),
            style = MaterialTheme.typography.titleMedium,
        )
        // The task row needs both values, so passing only one draws nothing.
        if (task != null && mark != null) {
            TaskRow(task = task, mark = mark)
        }
        action?.let { (label, onClick) ->
            PrimaryButton(text = stringResource(label), onClick = onClick)
        }
        secondary?.let { (label, onClick) ->
            SecondaryButton(text = stringResource(label), onClick = onClick)
        }
        versionLabel?.let { Hint(text = it) }
    }
}

/**
 * The short status text is used both as the visible action label and, together with the title, in
 * the spoken action description.
 */
@Composable
private fun TaskRow(task: Task, mark: Mark) {
    val title = taskName(task)
    val status = stringResource(task.short)
    val cd = stringResource(if (task.done) R.string.a11y_done else R.string.a11y_needed)
    val action = stringResource(R.string.a11y_row_action, title, status)
    CheckRow(
        mark = mark,
        title = title,
        state = cd,
        actionLabel = status,
        actionDescription = action,
        onAction = task.run,
    )
}

@Composable
private fun PrivacySection() {
    Section(label = stringResource(R.string.privacy_title), content = {
        val uriHandler = LocalUriHandler.current
        Hint(text = stringResource(R.string.privacy_copy))
        RowButton(
            text = stringResource(R.string.privacy_link),
            onClick = { uriHandler.openUri(PRIVACY_URL) },
        )
    })
}

/** What the setup screen shows, read from Settings.Secure and SETUP_PREFS. */
private data class Facts(
    val ready: Boolean,
    val tried: Boolean,
    val stuck: Boolean,
    val restricted: Boolean,
    val autostart: Boolean,
)

/** The helper's setup screen, and the app's start. */
class HelperActivity : ComponentActivity() {
    /**
     * Held in Compose state, so assignments from the polling coroutine or from click handlers
     * recompose Status.
     */
    private var facts by mutableStateOf(Facts(false, false, false, false, false))
    /**
     * The running poll, kept so that a new resume can cancel the previous one and only one loop
     * writes facts at a time.
     */
    private var recheck: Job? = null

    /** The vendor autostart screens for this device, if any. */
    private val autostartScreens by lazy { OemAutostart.screens(Build.MANUFACTURER, Build.BRAND) }

    /** This app's version name and code, read once rather than on every recomposition. */
    private val version by lazy {
        val info = packageManager.getPackageInfo(packageName, 0)
        @Suppress("DEPRECATION")
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        info.versionName.orEmpty() to code
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HelperTrace.attach(this)
        // Read before setContent so the first frame already shows the current settings.
        facts = read()
        setContent {
            HelperTheme {
                // The Surface gives texts without a colour of their own the theme's onBackground.
                Surface(color = MaterialTheme.colorScheme.background) {
                    ScreenBox {
                        Column(
                            Modifier.verticalScroll(rememberScrollState()).padding(Gap.screen),
                            verticalArrangement = Arrangement.spacedBy(Gap.group),
                        ) {
                            Header()
                            Status(facts)
                            consentSection()
                            PrivacySection()
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Settings may change while the user is away: re-read for CHECK_LIMIT_MS. A not-done
        // reading shows only after CHECK_SETTLE_MS, since the service can take a moment to start.
        val since = SystemClock.elapsedRealtime()
        // Without this cancel, each resume would add another loop that writes facts.
        recheck?.cancel()
        recheck = lifecycleScope.launch {
            while (true) {
                val waited = SystemClock.elapsedRealtime() - since
                val now = read()
                // The loop runs in lifecycleScope, so it stops when the activity is destroyed but
                // not when it is paused.
                if (now.ready || waited >= CHECK_SETTLE_MS) facts = now
                if (waited >= CHECK_LIMIT_MS) break
                delay(CHECK_LIMIT_MS / 8)
            }
        }
    }

    @Composable
    private fun Status(f: Facts) {
        // Both branches pass the same celebration text, and the ready branch also shows the
        // version name.
        if (f.ready) {
            StatusPanel(
                complete = true,
                celebration = stringResource(R.string.status_ready),
                stuckMessage = null,
                versionLabel = stringResource(R.string.version_label, version.first),
            )
        } else {
            StatusPanel(
                complete = false,
                celebration = stringResource(R.string.status_ready),
                stuckMessage = if (f.stuck) stringResource(R.string.status_stuck) else null,
                task = Task(R.string.task_access, short = R.string.task_access_short, done = false, run = ::openAccessibility),
                mark = if (f.tried) Mark.Needed else Mark.Step(1),
                // Android 13 restricts accessibility for sideloaded apps until App info allows it.
                action = if (f.tried && !f.restricted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    R.string.action_app_info to ::openAppInfo
                } else null,
                secondary = if (f.stuck) R.string.action_support to ::mailSupport else null,
            )
        }
        // The autostart card is shown only when the device maker has known autostart screens, and
        // it shows as step 2 until one of them has been opened.
        if (autostartScreens.isNotEmpty()) {
            HelperCard {
                TaskRow(
                    Task(
                        R.string.task_autostart, OemAutostart.label(Build.MANUFACTURER, Build.BRAND),
                        R.string.task_autostart_short, f.autostart, ::openAutostart,
                    ),
                    if (f.autostart) Mark.Done else Mark.Step(2),
                )
            }
        }
    }

    private fun read(): Facts {
        val prefs = prefs()
        val ready = HelperWatchPolicy.accessibilityOn(
            Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
            packageName,
        )
        val triedAt = prefs.getLong(KEY_ACCESS_TRIED, 0L)
        // Stuck requires a recorded tap, the service still off and at least STUCK_GRACE_MS of
        // wall-clock time since that tap.
        val stuck = triedAt > 0L && !ready && System.currentTimeMillis() - triedAt >= STUCK_GRACE_MS
        return Facts(ready, triedAt > 0L, stuck, prefs.getBoolean(KEY_RESTRICTED, false), prefs.getBoolean(KEY_AUTOSTART, false))
    }

    private fun prefs() = getSharedPreferences(SETUP_PREFS, Context.MODE_PRIVATE)

    private fun openAccessibility() {
        // The timestamp is written before leaving, so that read() on the next resume sees tried
        // and can start the stuck timer.
        prefs().edit().putLong(KEY_ACCESS_TRIED, System.currentTimeMillis()).apply()
        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    private fun openAppInfo() {
        // Marking the visit on tap hides the App info action the next time read() runs.
        prefs().edit().putBoolean(KEY_RESTRICTED, true).apply()
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /** Opens the first vendor autostart screen that starts. */
    private fun openAutostart() {
        // The screens are tried in order; one that cannot be resolved or is refused with a
        // SecurityException is skipped.
        for (screen in autostartScreens) {
            try {
                startActivity(Intent().setClassName(screen.pkg, screen.cls))
            } catch (e: ActivityNotFoundException) {
                continue
            } catch (e: SecurityException) {
                continue
            }
            // Only the first screen that starts is recorded, and facts is updated directly so the
            // row shows as done without waiting for a resume. If no screen starts, nothing is
            // saved.
            prefs().edit().putBoolean(KEY_AUTOSTART, true).apply()
            facts = facts.copy(autostart = true)
            return
        }
    }

    private fun mailSupport() {
        // The same version name and code are passed twice, together with the literal "helper", the
        // current on/off state and the OS and device details.
        val (name, code) = version
        val body = SupportMail.body(
            getString(R.string.support_intro), name, code, "helper", name, code,
            if (facts.ready) "on" else "off",
            Build.VERSION.RELEASE.orEmpty(), Build.VERSION.SDK_INT, Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty(),
        )
        // ACTION_SENDTO with a mailto: URI limits the choice of handlers to mail apps.
        startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_subject))
                .putExtra(Intent.EXTRA_TEXT, body),
        )
    }
}
