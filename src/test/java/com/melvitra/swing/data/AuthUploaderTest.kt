/*
 * Runs Auth and Uploader against the in-process BackendStub, which is started before and stopped
 * after each test. Server rejections must come back as failed Results carrying the server's
 * message and store no account. Verification must store the account and logout must clear it.
 * Uploads must fail with a message on a bad request or when no server answers.
 */
package com.melvitra.swing.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvitra.swing.model.Session
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import com.melvitra.swing.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthUploaderTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val auth = Auth(ctx)

    @Before fun up() = BackendStub.start()
    @After fun down() = BackendStub.stop()

    @Test fun serverRejectionsFailWithTheDetailAndStoreNothing() = runBlocking {
        assertEquals("邮箱格式不对", auth.requestCode("not-an-email").exceptionOrNull()?.message)
        assertTrue(auth.requestCode("li@example.com").isSuccess)
        // BackendStub.codes holds the code issued per email; appending a digit makes a wrong one.
        val wrong = auth.verify("li@example.com", BackendStub.codes["li@example.com"] + "0", "Li")
        assertEquals("验证码错误或已过期", wrong.exceptionOrNull()?.message)
        assertFalse(auth.isLoggedIn)
        assertNull(auth.nickname)
    }

    @Test fun verifyStoresTheAccountAndLogoutClearsIt() = runBlocking {
        auth.requestCode("li@example.com").getOrThrow()
        // The email is passed padded with spaces and comes back stored trimmed.
        val acct = auth.verify(" li@example.com ", BackendStub.codes.getValue("li@example.com"), "Li").getOrThrow()
        assertTrue(auth.isLoggedIn)
        assertEquals(acct.userId, auth.userId)
        assertEquals("Li", auth.nickname)
        assertEquals("li@example.com", auth.email)
        auth.logout()
        assertFalse(auth.isLoggedIn)
        assertNull(auth.userId)
        assertNull(auth.nickname)
        assertNull(auth.email)
    }

    @Test fun uploadFailsWithAMessageUnlessTheServerSavesIt() = runBlocking {
        val up = Uploader(ctx)
        val strokes = List(3) { StrokeEvent(it, it * 100L, StrokeClass.SMASH, 0.9f, 100f, 10f, 60f, 900, false, false) }
        val s = Session("20250101_120000", 1_000, 61_000, strokes + strokes[0].copy(cls = StrokeClass.OTHER), 3, 4)
        // An empty session id draws an HTTP 400 whose message includes the server's detail.
        val bad = up.upload(s.copy(id = ""), "test").exceptionOrNull()?.message.orEmpty()
        assertTrue(bad, bad.startsWith("HTTP 400") && "缺少 session_id" in bad)
        // Success yields 4, which matches both the four strokes (one of them OTHER) and this
        // session's received count.
        assertEquals(4, up.upload(s, "test").getOrThrow())
        // With the stub stopped the request cannot connect, and the failure still carries a
        // non-blank message.
        BackendStub.stop()
        val down = up.upload(s, "test")
        assertTrue(down.isFailure)
        assertFalse(down.exceptionOrNull()?.message.isNullOrBlank())
    }
}
