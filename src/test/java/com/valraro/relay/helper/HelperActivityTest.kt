/*
 * Drives the helper's setup screen under Robolectric and checks both what it shows and the intents
 * its buttons fire. Each test launches HelperActivity through ActivityScenario, finds Compose
 * nodes by their text, and reads the started Intent back from Robolectric's shadow application.
 * The setup preferences file is read directly to confirm what a tap remembered. Build fields,
 * secure settings and resource qualifiers are set before launch to steer which tasks and texts
 * appear.
 */
package com.valraro.relay.helper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.util.Locale

/**
 * Native graphics mode lets start draw the real decor view into a bitmap with actual pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelperActivityTest {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule still finds its
     * Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences file the screen writes, read here to check what a tap recorded.
     */
    private val prefs = app.getSharedPreferences("helper-setup", Context.MODE_PRIVATE)

    private fun launch() = ActivityScenario.launch(HelperActivity::class.java)

    /**
     * Scrolls first, since some buttons sit below the fold, then returns the Intent the click
     * started. nextStartedActivity removes that Intent from Robolectric's queue, so each call sees
     * only the next one.
     */
    private fun clicked(text: String): Intent {
        compose.onNodeWithText(text).performScrollTo().performClick()
        return shadowOf(app as android.app.Application).nextStartedActivity
    }

    /** The start: header, consent and privacy show; the screen is written to target/helper-screen.png. */
    @Config(qualifiers = "w360dp-h740dp")
    @Test fun start() {
        launch().onActivity { activity ->
            compose.onNodeWithText("Relay Helper").assertExists()
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, which the w360dp-h740dp qualifier
            // fixes.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory; PNG ignores the quality value of 100.
            File("target/helper-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithText("What the helper reads").performScrollTo().assertExists()
        compose.onNodeWithText("Contacts are not copied").performScrollTo().assertExists()
    }

    @Test fun privacyLinkOpensThePolicy() {
        launch()
        assertEquals("https://relay.example/privacy", clicked("Privacy policy").dataString)
    }

    @Test fun accessibilityTaskOpensSettingsAndIsRemembered() {
        launch()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, clicked("Turn on").action)
        // Zero is the default for a missing key, so any positive stamp shows the tap was saved.
        assertTrue(prefs.getLong("access-tried", 0) > 0)
    }

    @Test fun completeOnceTheServiceIsOnAtResume() {
        val scenario = launch()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.valraro.relay.helper/.Watch")
        // Moving back to STARTED pauses the activity and RESUMED resumes it, so the screen looks
        // at the enabled service again on resume.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("The helper is ready. Relay records your calls.").assertExists()
        compose.onNodeWithText("Version 1.0").assertExists()
    }

    @Test fun stuckOffersAppInfoAndSupportMail() {
        // Stamped a minute in the past and written before launch, so the screen starts in its
        // stuck state.
        prefs.edit().putLong("access-tried", System.currentTimeMillis() - 60_000).commit()
        // These build fields feed the device line of the support mail body checked below.
        ShadowBuild.setManufacturer("Samsung")
        ShadowBuild.setModel("SM-S918N")
        launch()
        val info = clicked("Allow restricted settings in App info")
        // Action and data are compared as one pair, so a failure reports both.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.valraro.relay.helper", info.action to info.dataString)
        assertTrue(prefs.getBoolean("restricted-visited", false))
        val mail = clicked("Email support")
        assertEquals(Intent.ACTION_SENDTO to "mailto:info@relay.example", mail.action to mail.dataString)
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body is the assertion message, so a failure prints the whole mail text.
        assertTrue(body, "Helper: 1.0 (1), off" in body && "Device: Samsung SM-S918N" in body && "(API 35)" in body)
    }

    @Test fun autostartTaskOpensTheVendorScreen() {
        ShadowBuild.setManufacturer("Xiaomi")
        // The brand, given in lower case, appears in the task title with a capital first letter.
        ShadowBuild.setBrand("redmi")
        launch()
        compose.onNodeWithText("Let Redmi start the helper in the background").assertExists()
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", clicked("Allow").component!!.className)
        assertTrue(prefs.getBoolean("autostart-opened", false))
        // Once opened, the task counts as done and its button is gone.
        compose.onNodeWithText("Allow").assertDoesNotExist()
    }

    /**
     * Korean locale with night mode on, for both the theme colours and the typography locale.
     */
    @Config(qualifiers = "ko-night")
    @Test fun themeFollowsDarkModeLocaleAndDirection() {
        var caution: Caution? = null
        var locale: String? = null
        val scenario = launch()
        // In dark mode the header's name takes the theme's light content colour, not the default black.
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the header text's layout, whose style holds the
        // resolved colour.
        compose.onNodeWithText("Relay Helper").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertTrue(layouts.single().layoutInput.style.color.luminance() > 0.5f)
        scenario.onActivity {
            // Replaces the screen with a probe that only reads the theme's Caution and label
            // locale into the captured vars.
            it.setContent { HelperTheme { caution = LocalCaution.current; locale = MaterialTheme.typography.labelSmall.localeList?.first()?.toLanguageTag() } }
        }
        // The probe's values are set only once composition has run.
        compose.waitForIdle()
        assertEquals(Caution(DarkAmber, DarkOnBlue), caution)
        assertEquals("ko", locale)
        // Arabic makes the default locale right to left for rtlUi, ltr and bidi.
        Locale.setDefault(Locale.forLanguageTag("ar"))
        try {
            assertTrue(rtlUi())
            // In a right-to-left UI, a number is wrapped as RLM, LRE, the text, PDF, RLM, so it
            // reads left to right.
            assertEquals("\u200F\u202A+82 10\u202C\u200F", ltr("+82 10"))
            // A left-to-right name gets the same wrapping, while a right-to-left word is left
            // unchanged.
            assertEquals("\u200F\u202AKim\u202C\u200F" to "שלום", bidi("Kim") to bidi("שלום"))
        } finally {
            // Restored in finally, so later tests don't inherit the right-to-left default.
            Locale.setDefault(Locale.US)
        }
    }
}
