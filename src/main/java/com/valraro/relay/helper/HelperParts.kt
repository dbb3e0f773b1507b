/*
 * Composable building blocks for the helper screens: a width-capped screen container, flat cards,
 * headings, three button styles, and rows for actions, values, check states, advice and read
 * marks. Many pieces take spacing from Gap and sizes from Size, and colors from the MaterialTheme
 * color scheme, so a change there moves every screen that uses them. CheckRow and AdviceRow both
 * draw a StateMark and merge it with their title into one accessibility node that carries a state
 * description, while any action button stays its own focus stop. Hint and Section supply the
 * secondary text and headings used inside those cards and rows.
 */
package com.valraro.relay.helper

import android.text.TextUtils
import android.view.View
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valraro.relay.logic.BidiText
import java.text.NumberFormat
import java.util.Locale

// Shared components for the helper view. Cards are flat: no elevation, at most a 1dp border.

private val Radius = RoundedCornerShape(16.dp)
/**
 * Shared by PrimaryButton and SecondaryButton so both button styles keep the same 12dp corners.
 */
private val ButtonShape = RoundedCornerShape(12.dp)
/**
 * The 50 is a percent of the shorter side, so the ends stay fully round at any height. RowButton
 * uses it for both clip and border, so the outline follows the clipped background.
 */
private val PillShape = RoundedCornerShape(50)

// Whether the default locale lays the UI out right-to-left.
fun rtlUi(): Boolean =
    TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

// Keeps a technical token left-to-right inside RTL text.
internal fun ltr(value: String): String = BidiText.ltr(value, rtlUi())

// Lets BidiText pick the direction for a prose string.
internal fun bidi(value: String): String = BidiText.auto(value, rtlUi())

/**
 * The outer box fills the space and centers its child at the top; the inner box is capped at
 * 560dp, so wide screens get a centered column and narrow screens use the full width. The caller's
 * modifier applies only to the outer box, and content starts at the start edge, which is the right
 * side in RTL.
 */
@Composable
internal fun ScreenBox(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(
            Modifier.widthIn(max = 560.dp).fillMaxSize(),
            contentAlignment = Alignment.TopStart,
            content = content,
        )
    }
}

@Composable
internal fun HelperCard(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first and fillMaxWidth is appended, so every HelperCard spans
    // its parent's width. Border and zero elevation are fixed, while highlight and compact are
    // left to HelperCardContent.
    Card(
        modifier.fillMaxWidth(),
        shape = Radius,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        HelperCardContent(compact, highlighted, content)
    }
}

// The card's inner column: highlighted content sits on the primary container tint, and compact
// content uses tighter padding and spacing.
@Composable
internal fun HelperCardContent(compact: Boolean, highlighted: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // The background comes before padding in the chain, so the highlight tint covers the padded
    // margin too. Swapping the two would leave an untinted band around the content.
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (highlighted) Modifier.background(MaterialTheme.colorScheme.primaryContainer) else Modifier)
            .padding(if (compact) Gap.item else Gap.inside),
        verticalArrangement = Arrangement.spacedBy(if (compact) Gap.line else Gap.block),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Unlike HelperCard it has no border. primary true picks primaryContainer and false picks
 * tertiaryContainer, with the same padding and spacing as a non-compact HelperCard.
 */
@Composable
internal fun ToneCard(primary: Boolean, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier.fillMaxWidth(),
        shape = Radius,
        colors = CardDefaults.cardColors(
            containerColor = if (primary) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.tertiaryContainer,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(
            Modifier.padding(Gap.inside),
            verticalArrangement = Arrangement.spacedBy(Gap.block),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * The 28dp tile uses RoundedCornerShape(22), meaning 22 percent corners, and is filled with the
 * launcher_bg color. The 19dp mark has a null description, so only the name is read, and it is
 * announced as a heading.
 */
@Composable
internal fun BrandLockup(name: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Gap.line)) {
        Box(
            Modifier.size(28.dp).clip(RoundedCornerShape(22)).background(colorResource(R.color.launcher_bg)),
            contentAlignment = Alignment.Center,
        ) {
            Image(painterResource(R.drawable.ic_mark), null, Modifier.size(19.dp))
        }
        Text(name, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { heading() })
    }
}

/**
 * The label and optional hint sit tightly together with Gap.hair, while the content is separated
 * from them by the wider Gap.line. A null hint leaves only the heading in the inner column.
 */
@Composable
internal fun Section(label: String, hint: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Gap.line), horizontalAlignment = Alignment.Start) {
        Column(verticalArrangement = Arrangement.spacedBy(Gap.hair), horizontalAlignment = Alignment.Start) {
            Text(label, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.semantics { heading() })
            hint?.let { Hint(it) }
        }
        content()
    }
}

/**
 * A muted label-sized heading for the top of a card, exposed to accessibility as a heading.
 */
@Composable
internal fun CardTitle(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.semantics { heading() })
}

/**
 * The caller's modifier comes before fillMaxWidth and the Size.touchBig minimum height, so callers
 * can add to the button but it always spans its parent's width.
 */
@Composable
internal fun PrimaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick, modifier.fillMaxWidth().defaultMinSize(minHeight = Size.touchBig),
        shape = ButtonShape,
        contentPadding = PaddingValues(horizontal = Gap.inside),
    ) { Text(text, style = MaterialTheme.typography.labelLarge) }
}

/**
 * There is no modifier parameter, so it always fills the width, with a fixed 48dp minimum height.
 * Its tonal colors set primary text on primaryContainer, and enabled false falls back to
 * ButtonDefaults' disabled colors.
 */
@Composable
internal fun SecondaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Button(
        onClick, Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(containerColor = scheme.primaryContainer, contentColor = scheme.primary),
        contentPadding = PaddingValues(horizontal = Gap.inside),
    ) { Text(text, style = MaterialTheme.typography.labelLarge) }
}

// A 36dp-tall pill; a given description becomes its content description.
@Composable
internal fun RowButton(text: String, description: String? = null, onClick: () -> Unit) {
    // Outlined on the surface color, not filled.
    val scheme = MaterialTheme.colorScheme
    // The order matters here. minimumInteractiveComponentSize comes first, so the touch target can
    // grow past the 36dp visual. The clip comes before background and clickable, so the fill and
    // ripple stay inside the pill. Padding comes last, so the padded area stays clickable. A null
    // description leaves the visible text as the spoken label.
    Box(
        Modifier
            .minimumInteractiveComponentSize()
            .heightIn(min = 36.dp)
            .clip(PillShape)
            .background(scheme.surface)
            .border(1.dp, scheme.onSurfaceVariant.copy(alpha = 0.4f), PillShape)
            .clickable(role = Role.Button, onClick = onClick)
            .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, style = MaterialTheme.typography.labelLarge, color = scheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/**
 * The zero start padding lines the text up with the start edge of the surrounding content; the
 * other three sides keep Gap.line, so the touch area still grows.
 */
@Composable
internal fun QuietButton(text: String, onClick: () -> Unit) {
    TextButton(onClick, modifier = Modifier.minimumInteractiveComponentSize(), contentPadding = PaddingValues(start = 0.dp, top = Gap.line, end = Gap.line, bottom = Gap.line)) {
        Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * clickable sits before padding, so the whole 56dp-minimum row responds to taps. The text takes
 * weight 1f, which pushes the chevron to the end edge.
 */
@Composable
internal fun ActionRow(text: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(role = Role.Button, onClick = onClick).padding(horizontal = Gap.inside, vertical = Gap.line),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Gap.item),
    ) {
        Text(text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Glyph(R.drawable.ic_chevron_right, Size.icon, MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * This row is not clickable. The label's weight 1f puts the value at the end edge, and the value's
 * "tnum" feature gives tabular digits, so numbers line up across stacked rows.
 */
@Composable
internal fun ValueRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = Gap.inside, vertical = Gap.line),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Gap.item),
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * With inset true the line starts after Gap.inside, which matches the horizontal padding of
 * ActionRow and ValueRow, so it lines up under their text.
 */
@Composable
internal fun RowDivider(inset: Boolean = false) =
    HorizontalDivider(Modifier.padding(start = if (inset) Gap.inside else 0.dp), thickness = 1.dp, color = MaterialTheme.colorScheme.outline)

@Composable
internal fun Hint(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant, modifier: Modifier = Modifier) {
    // Text whose lines all stay within 56 chars gets the ShortLines break strategy.
    val base = MaterialTheme.typography.bodyMedium
    // Each line is checked separately. For example, two 40-char lines fit, but one 60-char line
    // does not and the default break is kept. Empty text splits to one empty line, so it counts as
    // fitting.
    val fits = text.split('\n').none { it.length > 56 }
    // maxLines is Int.MAX_VALUE, so the text is never cut off by a line limit and the ellipsis
    // only matters if the caller constrains the height.
    Text(
        text, modifier, color = color, maxLines = Int.MAX_VALUE, overflow = TextOverflow.Ellipsis,
        style = if (fits) base.copy(lineBreak = ShortLines) else base,
    )
}

@Composable
internal fun Glyph(resId: Int, size: Dp = Size.icon, tint: Color) {
    // The content description is null, so the icon is decorative and the text placed next to it
    // has to carry the meaning.
    Icon(painterResource(resId), null, modifier = Modifier.size(size), tint = tint)
}

// Mark colors: done the primary, step and needed the caution colors, info neutral, failed error.
@Composable
internal fun StateMark(mark: Mark, size: Dp = Size.mark) {
    val scheme = MaterialTheme.colorScheme
    val caution = LocalCaution.current
    // The when lists every mark, and Step and Needed share the caution colors from LocalCaution.
    // This choice only picks colors; the icon is chosen separately below.
    val (bg, fg) = when (mark) {
        Mark.Done -> scheme.primary to scheme.onPrimary
        is Mark.Step, Mark.Needed -> caution.mark to caution.onMark
        Mark.Info -> scheme.surfaceVariant to scheme.onSurfaceVariant
        Mark.Failed -> scheme.error to scheme.onError
    }
    Box(Modifier.size(size).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        when (mark) {
            is Mark.Step -> {
                // The step number, sized to the mark and centered on its line box.
                val textSize = with(LocalDensity.current) { (size * 0.56f).toSp() }
                Text(
                    text = NumberFormat.getIntegerInstance().format(mark.n),
                    color = fg,
                    style = TextStyle(
                        fontSize = textSize,
                        fontWeight = FontWeight.Bold,
                        fontFeatureSettings = "tnum",
                        lineHeight = textSize,
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Center,
                            trim = LineHeightStyle.Trim.Both,
                        ),
                    ),
                )
            }
            // The icons are drawn at 66 percent of the mark; a 24dp mark gives 15.84dp. Needed and
            // Failed share the alert icon and differ only in background color.
            Mark.Done -> Glyph(R.drawable.ic_state_check, size * 0.66f, fg)
            Mark.Info -> Glyph(R.drawable.ic_state_info, size * 0.66f, fg)
            Mark.Needed, Mark.Failed -> Glyph(R.drawable.ic_state_alert, size * 0.66f, fg)
        }
    }
}

@Composable
internal fun CheckRow(mark: Mark, title: String, state: String, actionLabel: String? = null, actionDescription: String? = null, onAction: (() -> Unit)? = null) {
    // The check is an equality test against Mark.Done. A done row dims its title to
    // onSurfaceVariant and never shows its action.
    val done = mark == Mark.Done
    Row(
        Modifier.fillMaxWidth().heightIn(min = Size.row).padding(vertical = Gap.hair),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Gap.item),
    ) {
        // The mark and the label are one announcement; the action stays its own stop.
        Row(
            Modifier.weight(1f).semantics(mergeDescendants = true) { stateDescription = state },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Gap.item),
        ) {
            StateMark(mark)
            Text(title, style = MaterialTheme.typography.bodyLarge, color = if (done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface)
        }
        // The button appears only when the row is not done and both the label and the callback are
        // given; passing just one of them shows nothing.
        if (!done && actionLabel != null && onAction != null) {
            RowButton(actionLabel, actionDescription, onAction)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AdviceRow(title: String, state: String, body: String, actions: @Composable () -> Unit) {
    // The mark and title merge into one stop carrying the state; the body and actions follow.
    Column(Modifier.fillMaxWidth().padding(vertical = Gap.hair), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = Size.row).semantics(mergeDescendants = true) { stateDescription = state },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Gap.item),
        ) {
            // Advice rows always use the Info mark, so their circle takes the neutral
            // surfaceVariant colors.
            StateMark(Mark.Info)
            Text(title, style = MaterialTheme.typography.bodyLarge)
        }
        Column(
            Modifier.padding(start = Size.mark + Gap.item),
            verticalArrangement = Arrangement.spacedBy(Gap.line),
            horizontalAlignment = Alignment.Start,
        ) {
            Hint(body)
            // Actions wrap onto further lines when they don't fit, with Gap.line between them both
            // across and down.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Gap.line), verticalArrangement = Arrangement.spacedBy(Gap.line)) { actions() }
        }
    }
}

@Composable
internal fun MarkRow(read: Boolean, title: String, hint: String? = null) {
    // Half of Gap.line above and below keeps stacked mark rows closer together than card spacing.
    // Top alignment keeps the icon next to the first line of a title that wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = Gap.line / 2), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // The 2dp top padding sits inside the 18dp box, which nudges the icon down toward the
        // first text line. read picks both the drawable and the tint.
        Image(
            painterResource(if (read) R.drawable.ic_read_yes else R.drawable.ic_read_no),
            null,
            Modifier.size(18.dp).padding(top = 2.dp),
            colorFilter = ColorFilter.tint(if (read) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant),
        )
        Column(
            Modifier.padding(start = Gap.item),
            verticalArrangement = Arrangement.spacedBy(Gap.hair),
            horizontalAlignment = Alignment.Start,
        ) {
            // An unread item dims its title to onSurfaceVariant, matching its muted icon tint,
            // while a read one uses onSurface.
            Text(title, style = MaterialTheme.typography.bodyLarge, color = if (read) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
            hint?.let { Hint(it) }
        }
    }
}
