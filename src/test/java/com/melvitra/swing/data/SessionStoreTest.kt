/*
 * Saves sessions to SessionStore on the Robolectric app context and checks round trips, listing
 * order, deletion and the upload queue. Strokes of class OTHER are not kept, and listAll puts the
 * latest start first. pending() returns only finished, not-yet-uploaded sessions with a non-OTHER
 * stroke, oldest first.
 */
package com.melvitra.swing.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvitra.swing.model.Session
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionStoreTest {
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private fun ev(seq: Int, t: Long, cls: StrokeClass = StrokeClass.CLEAR) =
        StrokeEvent(seq, t, cls, 0.7f, 88.8f, -12.3f, 45.6f, 1999, seq % 2 == 0, seq % 3 == 0)

    @Test fun saveThenLoadKeepsTheSessionAndDropsNoise() {
        val a = Session("a", 1_700_000_000_123L, 1_700_000_900_456L,
            listOf(ev(0, 10, StrokeClass.BH_CLEAR), ev(1, 20, StrokeClass.NET), ev(3, 40)), maxSeq = 5, receivedCount = 4)
        store.save(a)
        assertEquals(a, store.load("a"))
        // With an OTHER stroke added, the session still loads back equal to the original, so such
        // strokes are dropped.
        store.save(a.copy(strokes = a.strokes + ev(4, 30, StrokeClass.OTHER)))
        assertEquals(a, store.load("a"))
        val open = Session("b", 1_700_000_999_000L, null, listOf(ev(7, 1)), 7, 1)
        store.save(open)
        // b starts later than a, so it is listed first.
        assertEquals(listOf(open, a), store.listAll())
        store.delete("a")
        assertNull(store.load("a"))
        assertEquals(listOf("b"), store.listAll().map { it.id })
    }

    @Test fun pendingListsFinishedUnuploadedSessionsOldestFirst() {
        store.save(Session("new", 300, 400, listOf(ev(0, 1))))
        store.save(Session("old", 100, 200, listOf(ev(0, 1))))
        store.save(Session("open", 50, null, listOf(ev(0, 1))))
        store.save(Session("noise", 60, 70, listOf(ev(0, 1, StrokeClass.OTHER))))
        store.save(Session("sent", 10, 20, listOf(ev(0, 1))))
        store.markUploaded("sent")
        assertEquals(listOf("old", "new"), store.pending().map { it.id })
        store.markUploaded("old")
        // Saving again under an uploaded id keeps the uploaded mark, so the session does not
        // rejoin the queue.
        store.save(Session("old", 100, 200, listOf(ev(0, 1), ev(1, 2))))
        assertTrue(store.isUploaded("old"))
        assertEquals(listOf("new"), store.pending().map { it.id })
    }
}
