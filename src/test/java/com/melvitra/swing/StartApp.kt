package com.melvitra.swing

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvitra.swing.stub.BackendStub
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the backend stub, then MainActivity the way the host
 * does, and saves a screenshot of the first screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun startStub() = BackendStub.start()
    @After fun stopStub() = BackendStub.stop()

    @Test fun start() {
        rule.waitForIdle()
        println("Screenshot: " + screenshot(rule.activity, "start"))
    }
}

/** Draws the activity's window into target/screenshots/[name].png and returns the file. */
fun screenshot(activity: MainActivity, name: String): File {
    val root = activity.window.decorView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val f = File("target/screenshots/$name.png").absoluteFile
    f.parentFile.mkdirs()
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}
