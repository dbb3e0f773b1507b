package com.valraro.relay.helper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private const val CHECK_LIMIT_MS = 4000L
private const val CHECK_SETTLE_MS = 4000L
private const val KEY_ACCESS_TRIED = "access-tried"
private const val KEY_AUTOSTART = "autostart-opened"
private const val KEY_RESTRICTED = "restricted-visited"
private const val PRIVACY_URL = "https://relay.example/privacy"
private const val SETUP_PREFS = "helper-setup"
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
            // Shifts the lock glyph 2dp down relative to the hint beside it.
            Box(modifier = Modifier.padding(top = 2.dp)) {
                Glyph(id = R.drawable.ic_lock, size = Size.iconSm, tint = MaterialTheme.colorScheme.primary)
            }
            Hint(text = stringResource(R.string.intro_safe))
        }
    }
}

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
        // The row appears only when both task and mark are given; either one alone draws nothing.
        if (task != null && mark != null) {
            TaskRow(task = task, mark = mark)
        }
        // Labels are string resource ids resolved here, so callers pass ids rather than text.
        action?.let { (label, onClick) ->
            BrandButton(label = stringResource(label), onClick = onClick)
        }
        secondary?.let { (label, onClick) ->
            OutlinedBrandButton(label = stringResource(label), onClick = onClick)
        }
        versionLabel?.let { Whisper(text = it) }
    }
}

@Composable
private fun TaskRow(task: Task, mark: Mark) {
    val title = taskName(task)
    val status = stringResource(task.short)
    // The spoken state follows task.done, while the visible status comes from task.short.
    val cd = stringResource(if (task.done) R.string.a11y_done else R.string.a11y_needed)
    // The row's accessibility action names both title and status so it makes sense on its own.
    val action = stringResource(R.string.a11y_row_action, title, status)
    CheckRow(
        mark = mark,
        title = title,
        statusCd = cd,
        status = status,
        actionCd = action,
        onTap = task.run,
    )
}

@Composable
private fun PrivacySection() {
    Section(title = stringResource(R.string.privacy_title), content = {
        val uriHandler = LocalUriHandler.current
        BodyText(text = stringResource(R.string.privacy_copy))
        SmallBtn(
            label = stringResource(R.string.privacy_link),
            accent = MaterialTheme.colorScheme.primary,
            onClick = { uriHandler.openUri(PRIVACY_URL) },
            modifier = Modifier.widthIn(max = 190.dp),
        )
    })
}
