package com.melvitra.swing.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RawRecorderTest {
    private val rec = RawRecorder(ApplicationProvider.getApplicationContext())

    /** n frames whose six values are base, base+1, … */
    private fun frames(n: Int, base: Int) = ShortArray(n * 6) { (base + it).toShort() }
    private fun le(s: ShortArray) = ByteArray(s.size * 2) { (s[it / 2].toInt() shr (8 * (it % 2))).toByte() }

    @Test fun framesLandAtTheirAbsolutePositionInAnyOrder() {
        rec.start("s1")
        val late = shortArrayOf(-2, 32767, -32768, 0x1234, -1, 7)
        rec.append(2, late)
        rec.append(0, frames(2, 100))
        rec.append(0, frames(1, 100))     // repeated frame: same bytes again
        val f = rec.stop()!!
        val bytes = f.readBytes()
        assertEquals(36, bytes.size)
        assertArrayEquals(le(frames(2, 100)), bytes.copyOfRange(0, 24))
        assertArrayEquals(byteArrayOf(0xFE.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x7F, 0, 0x80.toByte(),
            0x34, 0x12, 0xFF.toByte(), 0xFF.toByte(), 7, 0), bytes.copyOfRange(24, 36))
        assertEquals(f, rec.fileOf("s1"))
    }

    @Test fun aGapHoldsTheContiguousEndUntilResent() {
        rec.start("s2")
        rec.append(0, frames(2, 0))
        rec.append(3, frames(2, 30))
        assertEquals(2L, rec.frameCount)
        assertEquals(2L, rec.resumeFrom())
        assertEquals(5L, rec.expectedFrames)
        assertEquals(3L, rec.missingFrames)   // every frame past the contiguous end, not just frame 2
        rec.append(3, frames(1, 30))     // still past the gap
        assertEquals(2L, rec.resumeFrom())
        // Resume from the contiguous end, as a reconnect does; overlap is harmless.
        rec.append(1, frames(4, 10))
        assertEquals(5L, rec.frameCount)
        assertEquals(0L, rec.missingFrames)
        rec.append(5, frames(1, 50))
        assertEquals(6L, rec.resumeFrom())
        // A later block that came first counts as soon as the gap before it is filled.
        rec.append(10, frames(2, 0))
        rec.append(6, frames(4, 0))
        assertEquals(12L, rec.resumeFrom())
        assertEquals(0L, rec.missingFrames)
    }

    @Test fun reusedIdStartsEmptyAndEmptyFileIsNotOffered() {
        rec.start("s3")
        rec.append(0, frames(3, 0))
        rec.stop()
        rec.start("s3")
        assertEquals(0L, rec.frameCount)
        assertEquals(0L, rec.expectedFrames)
        rec.append(0, frames(1, 9))
        assertEquals(12L, rec.stop()!!.length())
        rec.start("s4")
        val empty = rec.stop()!!
        assertEquals("s4.bin", empty.name)
        assertNull(rec.fileOf("s4"))
        assertNull(rec.fileOf("never"))
    }
}
