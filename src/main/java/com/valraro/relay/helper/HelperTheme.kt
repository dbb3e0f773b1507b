/*
 * Builds the app's Material 3 theme from the system dark-mode setting and the context's locale
 * configuration. The named light and dark color values are mapped into a color scheme. A matching
 * amber pair is built as a Caution value and provided through LocalCaution. The type scale is
 * copied with the current locale list on every role. Content is wrapped in MaterialTheme with
 * fixed rounded shapes, so code inside it reads colors, type, shapes and the caution pair from
 * composition locals.
 */
package com.valraro.relay.helper

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Light palette as packed ARGB with full alpha. HelperTheme maps each value to one or more roles;
 * for example, LightBlue becomes primary, LightOk becomes primaryContainer and LightWarn becomes
 * tertiaryContainer.
 */
val LightBlue = Color(0xFF1B64DA)
val LightOnBlue = Color(0xFFFFFFFF)
val LightInk = Color(0xFF191F28)
val LightMuted = Color(0xFF4E5968)
val LightLine = Color(0xFFE5E8EB)
val LightGround = Color(0xFFF7F8FA)
val LightSurface = Color(0xFFFFFFFF)
val LightTint = Color(0xFFF2F4F6)
val LightOk = Color(0xFFEAF3FF)
val LightWarn = Color(0xFFFFF6E5)
val LightError = Color(0xFFC43E33)
val LightOnError = Color(0xFFFFFFFF)

/**
 * The dark palette mirrors the light one name for name and fills the same roles in
 * darkColorScheme, so a new role needs both a Light and a Dark value.
 */
val DarkBlue = Color(0xFF6C9CF7)
val DarkOnBlue = Color(0xFF0B1524)
val DarkInk = Color(0xFFE9EBEF)
val DarkMuted = Color(0xFFA2AAB8)
val DarkLine = Color(0xFF2E3138)
val DarkGround = Color(0xFF0C0D11)
val DarkSurface = Color(0xFF1B1D23)
val DarkTint = Color(0xFF23262D)
val DarkOk = Color(0xFF172A44)
val DarkWarn = Color(0xFF2F2614)
val DarkError = Color(0xFFFF7A6E)
val DarkOnError = Color(0xFF2A0A06)

/**
 * This amber pair feeds Caution values rather than either Material color scheme; LightAmber is
 * also the static default behind LocalCaution.
 */
val LightAmber = Color(0xFFB45309)
val DarkAmber = Color(0xFFFBBF24)

// The amber caution tone; HelperTheme provides the light or dark pair.
val LocalCaution: ProvidableCompositionLocal<Caution> = staticCompositionLocalOf { Caution(LightAmber, LightOnBlue) }

/** Paragraph line breaking with phrase-level word breaks. */
private val Words = LineBreak.Paragraph.copy(wordBreak = LineBreak.WordBreak.Phrase)

/** Balanced, phrase-level line breaking for short titles and labels. */
val ShortLines = LineBreak.Paragraph.copy(
    strategy = LineBreak.Strategy.Balanced,
    wordBreak = LineBreak.WordBreak.Phrase,
)

/**
 * The app's type scale; roles not listed keep the Material defaults.
 */
private val Type = Typography(
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp, lineBreak = ShortLines),
    titleLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp, lineBreak = ShortLines),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, lineBreak = ShortLines),
    titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, lineBreak = ShortLines),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 23.sp, lineBreak = ShortLines),
    bodyMedium = TextStyle(fontSize = 13.5.sp, lineHeight = 21.sp, lineBreak = Words),
    bodySmall = TextStyle(fontSize = 12.5.sp, lineHeight = 18.sp, lineBreak = Words),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineBreak = ShortLines),
    labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineBreak = ShortLines),
)

/** Copies every text role with the given locale list. */
private fun Typography.withLocales(locales: LocaleList) = copy(
    displayLarge = displayLarge.copy(localeList = locales),
    displayMedium = displayMedium.copy(localeList = locales),
    displaySmall = displaySmall.copy(localeList = locales),
    headlineLarge = headlineLarge.copy(localeList = locales),
    headlineMedium = headlineMedium.copy(localeList = locales),
    headlineSmall = headlineSmall.copy(localeList = locales),
    titleLarge = titleLarge.copy(localeList = locales),
    titleMedium = titleMedium.copy(localeList = locales),
    titleSmall = titleSmall.copy(localeList = locales),
    bodyLarge = bodyLarge.copy(localeList = locales),
    bodyMedium = bodyMedium.copy(localeList = locales),
    bodySmall = bodySmall.copy(localeList = locales),
    labelLarge = labelLarge.copy(localeList = locales),
    labelMedium = labelMedium.copy(localeList = locales),
    labelSmall = labelSmall.copy(localeList = locales),
)

/**
 * Picks palette and caution together from one dark flag, then provides the caution pair outside
 * MaterialTheme so both are visible to content.
 */
@Composable
fun HelperTheme(content: @Composable () -> Unit) {
    // Read during composition, so a system theme switch recomposes and swaps the color scheme and
    // the caution pair at the same time.
    val dark = isSystemInDarkTheme()
    // Secondary and tertiary both use the muted tone, and outline and outlineVariant share the
    // line color. Two surface-container levels per mode use literal colors that are not in the
    // named palette.
    val colors = if (dark) darkColorScheme(
        primary = DarkBlue,
        onPrimary = DarkOnBlue,
        primaryContainer = DarkOk,
        onPrimaryContainer = DarkInk,
        secondary = DarkMuted,
        onSecondary = DarkOnBlue,
        secondaryContainer = DarkTint,
        onSecondaryContainer = DarkInk,
        tertiary = DarkMuted,
        onTertiary = DarkOnBlue,
        tertiaryContainer = DarkWarn,
        onTertiaryContainer = DarkInk,
        background = DarkGround,
        onBackground = DarkInk,
        surface = DarkSurface,
        onSurface = DarkInk,
        surfaceVariant = DarkTint,
        onSurfaceVariant = DarkMuted,
        error = DarkError,
        onError = DarkOnError,
        outline = DarkLine,
        outlineVariant = DarkLine,
        surfaceContainer = DarkSurface,
        surfaceContainerHigh = DarkTint,
        surfaceContainerHighest = Color(0xFF292C33),
        surfaceContainerLow = Color(0xFF17191F),
        surfaceContainerLowest = DarkGround,
    ) else lightColorScheme(
        primary = LightBlue,
        onPrimary = LightOnBlue,
        primaryContainer = LightOk,
        onPrimaryContainer = LightInk,
        secondary = LightMuted,
        onSecondary = LightOnBlue,
        secondaryContainer = LightTint,
        onSecondaryContainer = LightInk,
        tertiary = LightMuted,
        onTertiary = LightOnBlue,
        tertiaryContainer = LightWarn,
        onTertiaryContainer = LightInk,
        background = LightGround,
        onBackground = LightInk,
        surface = LightSurface,
        onSurface = LightInk,
        surfaceVariant = LightTint,
        onSurfaceVariant = LightMuted,
        error = LightError,
        onError = LightOnError,
        outline = LightLine,
        outlineVariant = LightLine,
        surfaceContainer = LightGround,
        surfaceContainerHigh = LightTint,
        surfaceContainerHighest = Color(0xFFECEEF1),
        surfaceContainerLow = Color(0xFFFCFCFD),
        surfaceContainerLowest = LightSurface,
    )
    // onMark reuses the OnBlue tokens, so text on a caution mark matches text on primary.
    val caution = if (dark) Caution(mark = DarkAmber, onMark = DarkOnBlue)
                  else Caution(mark = LightAmber, onMark = LightOnBlue)
    // Typography follows the context's locale tags; blank tags fall back to the current locale list.
    val configuration = LocalConfiguration.current
    // toLanguageTags gives a comma-separated tag string such as "en-US,fr-FR". That string is also
    // a remember key, so a locale change rebuilds the typography even if the configuration object
    // compares equal.
    val tags = LocalContext.current.resources.configuration.locales.toLanguageTags()
    // Keyed on configuration and tags, so the fifteen-role copy is made again only when either key
    // changes, not on every recomposition.
    val typography = remember(configuration, tags) {
        // For "en-US,fr-FR", LocaleList parses two entries, and withLocales sets that list on all
        // fifteen roles, including the roles that Type leaves at Material defaults.
        Type.withLocales(if (tags.isBlank()) LocaleList.current else LocaleList(tags))
    }
    // Composables outside HelperTheme still read LocalCaution, but they get the static default
    // light pair whatever the system mode.
    CompositionLocalProvider(LocalCaution provides caution) {
        // Shapes set small through extraLarge to 12, 16, 20 and 28 dp; extraSmall keeps the
        // Material default.
        MaterialTheme(
            colorScheme = colors,
            shapes = Shapes(
                small = RoundedCornerShape(12.dp),
                medium = RoundedCornerShape(16.dp),
                large = RoundedCornerShape(20.dp),
                extraLarge = RoundedCornerShape(28.dp),
            ),
            typography = typography,
            content = content,
        )
    }
}
