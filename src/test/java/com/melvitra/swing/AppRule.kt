package com.melvitra.swing

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.melvitra.swing.data.Auth
import com.melvitra.swing.data.SessionStore
import com.melvitra.swing.model.Session
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import com.melvitra.swing.stub.BackendStub
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs before MainActivity starts: the backend stub, and what [prepare] stores on the device. */
class Setup(private val stub: Boolean = true, private val prepare: () -> Unit = {}) : ExternalResource() {
    override fun before() {
        // AndroidViewModelFactory keeps the first test's Application in a static; drop it so this
        // test's AppViewModel reads and writes this test's files and prefs.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        if (stub) BackendStub.start()
        prepare()
    }
    override fun after() = BackendStub.stop()
}

fun activityRule() = createAndroidComposeRule<MainActivity>()

/** Signs [email] in through the stub, as the login gate would. */
fun signIn(email: String = "yu@example.com", nick: String = "小羽") = runBlocking {
    val auth = Auth(app)
    auth.requestCode(email).getOrThrow()
    auth.verify(email, BackendStub.codes.getValue(email), nick).getOrThrow()
}

fun stroke(seq: Int, cls: StrokeClass = StrokeClass.SMASH, speed: Float = 120f) =
    StrokeEvent(seq, 3000L + seq * 2500L, cls, 0.9f, speed, 12f, 60f, 3000, false, false)

/** A finished session saved in the app's store, as after training: [strokes] strokes cycling
 *  through the first [classes] stroke classes, started [agoMin] minutes ago. */
fun savedSession(id: String, strokes: Int, classes: Int = 1, agoMin: Int = 10): Session {
    val start = System.currentTimeMillis() - agoMin * 60_000L
    val s = Session(id, start, start + 300_000, List(strokes) { stroke(it, StrokeClass.STROKES[it % classes]) },
        strokes - 1, strokes)
    SessionStore(app).save(s)
    return s
}

/** Lets the app's main-thread timers run for [ms] of Robolectric's clock. */
fun AndroidComposeTestRule<*, MainActivity>.advance(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    waitForIdle()
}

/** Waits for [text] to show, as network answers arrive off the main thread. */
fun AndroidComposeTestRule<*, MainActivity>.await(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty().also {
        // Lets an earlier snackbar time out, so a queued one can show.
        if (!it) mainClock.advanceTimeBy(500)
    }
}

/** Lets a shown snackbar time out so the next message can show. */
fun AndroidComposeTestRule<*, MainActivity>.dismissSnackbar() {
    mainClock.advanceTimeBy(11_000)
    waitForIdle()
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
