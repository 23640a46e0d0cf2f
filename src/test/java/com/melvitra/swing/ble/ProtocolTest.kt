/*
 * Checks the Bluetooth packet codec in Protocol: CRC-8, the 20-byte stroke event, the status
 * packet, raw sample packets and the outgoing commands. Hand-built packets go through withCrc so
 * their last byte is a valid CRC. Changing a byte afterwards, without redoing the CRC, checks
 * rejection. Multi-byte fields are little-endian, and out-of-range values are clamped to their
 * field rather than wrapped.
 */
package com.melvitra.swing.ble

import com.melvitra.swing.model.BoardState
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Overwrites the last byte, in place, with the CRC of every byte before it and returns the
     * same array.
     */
    private fun withCrc(b: ByteArray) = b.also { it[it.size - 1] = Protocol.crc8(it, it.size - 1).toByte() }
    private fun ev(seq: Int = 1, t: Long = 0, cls: StrokeClass = StrokeClass.SMASH, conf: Float = 0.75f,
                   speed: Float = 50f, face: Float = 0f, shaft: Float = 0f, gyro: Int = 0,
                   clip: Boolean = false, sat: Boolean = false) =
        StrokeEvent(seq, t, cls, conf, speed, face, shaft, gyro, clip, sat)

    /**
     * 0xF4 is the standard check value for CRC-8 with polynomial 0x07 and zero init over these
     * nine ASCII digits. The length argument limits the bytes read, so trailing bytes change
     * nothing, and zero length gives 0.
     */
    @Test fun crc8IsPoly07InitZeroOverTheGivenLength() {
        val check = "123456789".toByteArray(Charsets.US_ASCII)
        assertEquals(0xF4, Protocol.crc8(check, 9))
        assertEquals(0xF4, Protocol.crc8(check + bytes(0x55, 0xAA), 9))
        assertEquals(0, Protocol.crc8(ByteArray(0), 0))
    }

    @Test fun strokeEncodesLittleEndianAndRoundTripsEveryField() {
        val a = ev(seq = 0xFFFE, t = 0xFFFFFFF0L, cls = StrokeClass.BH_TRANS, conf = 0.75f, speed = 52.3f,
            face = -12.5f, shaft = -90.1f, gyro = 2000, clip = true, sat = false)
        val wire = Protocol.encodeStroke(a)
        assertEquals(Protocol.STROKE_LEN, wire.size)
        assertArrayEquals(bytes(0x01), wire.copyOfRange(0, 1))
        // Byte 0 is type 0x01. Bytes 2 to 13 hold seq 0xFFFE, time 0xFFFFFFF0 and class 7, then
        // conf 0.75 as 150 (conf × 200). Speed 52.3 follows in tenths as 523 = 0x020B, and face
        // −12.5 as −125 = 0xFF83.
        assertArrayEquals(bytes(0xFE, 0xFF, 0xF0, 0xFF, 0xFF, 0xFF, 7, 150, 0x0B, 0x02, 0x83, 0xFF),
            wire.copyOfRange(2, 14))
        // Flag byte 18 is 0x01 with clip set and sat clear.
        assertEquals(0x01, wire[18].toInt())
        assertEquals(a, Protocol.parseStroke(wire))
        val b = ev(seq = 3, t = 123456, cls = StrokeClass.CLEAR, conf = 1f, speed = 0.1f,
            face = 45.5f, shaft = 3276.7f, gyro = 65535, clip = false, sat = true)
        assertEquals(b, Protocol.parseStroke(Protocol.encodeStroke(b)))
        // Bytes past the 20th are not read.
        assertEquals(b, Protocol.parseStroke(Protocol.encodeStroke(b) + bytes(0x42)))
    }

    @Test fun strokeRejectsShortWrongTypeAndBadCrc() {
        val good = Protocol.encodeStroke(ev())
        // Rejects a 19-byte packet, type byte 0x02 even with a valid CRC, a changed payload byte
        // and a changed CRC byte.
        assertNull(Protocol.parseStroke(good.copyOf(19)))
        assertNull(Protocol.parseStroke(withCrc(good.copyOf().also { it[0] = 0x02 })))
        assertNull(Protocol.parseStroke(good.copyOf().also { it[10] = (it[10] + 1).toByte() }))
        assertNull(Protocol.parseStroke(good.copyOf().also { it[19] = (it[19] + 1).toByte() }))
    }

    @Test fun strokeFieldsSaturateInsteadOfWrapping() {
        val hi = Protocol.parseStroke(Protocol.encodeStroke(
            ev(conf = 1.6f, speed = 9000f, face = 5000f, shaft = -5000f, gyro = 70000)))!!
        assertEquals(1f, hi.conf, 0f)
        // Speed is unsigned tenths, so it tops out at 65535 / 10. Face and shaft are signed tenths
        // from −3276.8 to 3276.7, and gyro is unsigned 16-bit.
        assertEquals(6553.5f, hi.speedKmh, 0f)
        assertEquals(3276.7f, hi.faceDeg, 0f)
        assertEquals(-3276.8f, hi.shaftDeg, 0f)
        assertEquals(65535, hi.gyroPeakDps)
        // Negative confidence, speed and gyro clamp to 0.
        val lo = Protocol.parseStroke(Protocol.encodeStroke(ev(conf = -0.3f, speed = -5f, gyro = -1)))!!
        assertEquals(0f, lo.conf, 0f)
        assertEquals(0f, lo.speedKmh, 0f)
        assertEquals(0, lo.gyroPeakDps)
        // A conf byte above 200 from the board is capped at 1.0.
        val raw = Protocol.encodeStroke(ev()).also { it[9] = 0xFF.toByte() }
        assertEquals(1f, Protocol.parseStroke(withCrc(raw))!!.conf, 0f)
    }

    @Test fun statusFieldsAndRejects() {
        // The bytes are type 0x02, a zero byte, state and battery, then u32 free samples and u16
        // fresh events. Firmware minor then major follow, then temperature in hundredths (0x09E6 =
        // 2534), a zero byte and the CRC.
        val p = withCrc(bytes(0x02, 0, 1, 87, 0xF0, 0xFF, 0xFF, 0xFF, 0x03, 0x02, 0x0C, 0x01, 0xE6, 0x09, 0, 0))
        val s = Protocol.parseStatus(p)!!
        assertEquals(BoardState.RECORDING, s.state)
        assertEquals(87, s.batteryPct)
        // 0xFFFFFFF0 read as unsigned gives 4294967280.
        assertEquals(4294967280L, s.freeSamples)
        assertEquals(0x0203, s.freeFreshEvents)
        assertEquals("v1.12", s.fwVersion)
        assertEquals(25.34f, s.tempC, 0.0001f)
        // State 1 is RECORDING and 2 is FULL; an unlisted value such as 7 maps to UNKNOWN instead
        // of failing.
        assertEquals(BoardState.FULL, Protocol.parseStatus(withCrc(p.copyOf().also { it[2] = 2 }))!!.state)
        assertEquals(BoardState.UNKNOWN, Protocol.parseStatus(withCrc(p.copyOf().also { it[2] = 7 }))!!.state)
        assertNull(Protocol.parseStatus(p.copyOf(15)))
        assertNull(Protocol.parseStatus(withCrc(p.copyOf().also { it[0] = 0x01 })))
        // Rejects 15 bytes, the stroke type 0x01 and a battery byte changed after the CRC was set.
        assertNull(Protocol.parseStatus(p.copyOf().also { it[3] = 88 }))
    }

    @Test fun rawPacketIsU32StartThenSignedSamples() {
        // A u32 start index (0x80000001) is followed by twelve signed 16-bit samples. For example,
        // bytes 0x02 0x01 give 258 and 0xCC 0xED give −4660.
        val p = bytes(0x01, 0x00, 0x00, 0x80,
            0x01, 0x00, 0xFF, 0xFF, 0xFF, 0x7F, 0x00, 0x80, 0x02, 0x01, 0xFE, 0xFF,
            0x00, 0x00, 0x10, 0x00, 0xF0, 0xFF, 0x34, 0x12, 0xCC, 0xED, 0x39, 0x30)
        val (start, s) = Protocol.parseRaw(p)!!
        assertEquals(0x80000001L, start)
        assertArrayEquals(shortArrayOf(1, -1, 32767, -32768, 258, -2, 0, 16, -16, 0x1234, -4660, 12345), s)
        // A header alone is rejected, and so are payloads cut in the middle of a sample.
        assertNull(Protocol.parseRaw(p.copyOf(4)))
        assertNull(Protocol.parseRaw(p.copyOf(17)))
        assertNull(Protocol.parseRaw(p.copyOf(27)))
    }

    @Test fun commandsAreLittleEndianAndClamped() {
        // Each command is an opcode byte and then a little-endian argument. Resend and racket
        // radius take a u16 clamped to 0..65535 (700 is 0x02BC), raw start takes a u32 and time
        // sync takes eight bytes.
        assertArrayEquals(bytes(0x07, 0x34, 0x12), Protocol.cmdResend(0x1234))
        assertArrayEquals(bytes(0x07, 0xFF, 0xFF), Protocol.cmdResend(70000))
        assertArrayEquals(bytes(0x07, 0, 0), Protocol.cmdResend(-5))
        assertArrayEquals(bytes(0x06, 0xBC, 0x02), Protocol.cmdSetRacketRadius(700))
        assertArrayEquals(bytes(0x06, 0xFF, 0xFF), Protocol.cmdSetRacketRadius(70000))
        assertArrayEquals(bytes(0x06, 0, 0), Protocol.cmdSetRacketRadius(-5))
        assertArrayEquals(bytes(0x08, 0xEF, 0xCD, 0xAB, 0x89), Protocol.cmdRawStart(0x89ABCDEFL))
        assertArrayEquals(bytes(0x04, 8, 7, 6, 5, 4, 3, 2, 1), Protocol.cmdSyncTime(0x0102030405060708L))
    }
}
