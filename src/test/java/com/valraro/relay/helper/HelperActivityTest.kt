package com.valraro.relay.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelperActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The start: header, consent and privacy show; the screen is written to target/helper-screen.png. */
    @Config(qualifiers = "w360dp-h740dp")
    @Test fun start() {
        ActivityScenario.launch(HelperActivity::class.java).onActivity { activity ->
            compose.onNodeWithText("Relay Helper").assertExists()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/helper-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            compose.onNodeWithText("What the helper reads").performScrollTo().assertExists()
            compose.onNodeWithText("Privacy policy").performScrollTo().assertExists()
        }
    }
}
