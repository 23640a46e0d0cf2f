/*
 * Defines the GATT identifiers and the byte formats for one custom BLE service. Control commands
 * are built as byte arrays: an opcode followed by little-endian operands clamped or truncated to
 * their field width. Incoming STROKE, STATUS and RAW notifications are decoded with the
 * little-endian helpers. STROKE and STATUS must pass a type-byte check and a trailing CRC-8 over
 * every earlier byte, and any failure returns null. encodeStroke is the inverse of parseStroke, so
 * a StrokeEvent within field ranges round-trips.
 */
package com.melvitra.swing.ble

import com.melvitra.swing.model.BoardState
import com.melvitra.swing.model.DeviceStatus
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import java.util.UUID

/**
 * Swing "LX" BLE protocol. One custom GATT service:
 *
 *   7a9c0000-...  service
 *   7a9c0001-...  STROKE   20 B event
 *   7a9c0002-...  STATUS   16 B
 *   7a9c0003-...  CONTROL  multi-byte commands
 *   7a9c0004-...  RAW      6-axis window upload. Control RAW_START
 *                 {0x08,fromSample u32}; RAW_STOP {0x09}. Samples value = u32 start + i16×6.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
object Protocol {
    val SERVICE: UUID = UUID.fromString("7a9c0000-4b1e-4d2a-9f11-2c6e8a5b0001")
    val CHAR_STROKE: UUID = UUID.fromString("7a9c0001-4b1e-4d2a-9f11-2c6e8a5b0001")
    val CHAR_STATUS: UUID = UUID.fromString("7a9c0002-4b1e-4d2a-9f11-2c6e8a5b0001")
    val CHAR_CONTROL: UUID = UUID.fromString("7a9c0003-4b1e-4d2a-9f11-2c6e8a5b0001")
    val CHAR_RAW: UUID = UUID.fromString("7a9c0004-4b1e-4d2a-9f11-2c6e8a5b0001")
    /**
     * Standard Client Characteristic Configuration Descriptor (0x2902), which a client writes to
     * enable notifications.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    const val NAME_PREFIX = "LX-"

    /**
     * Byte 0 of STROKE and STATUS packets; the parsers reject any other value.
     */
    const val TYPE_STROKE: Int = 0x01
    const val TYPE_STATUS: Int = 0x02
    const val STROKE_LEN = 20
    const val STATUS_LEN = 16

    // CONTROL commands (phone → device)
    fun cmdStart(): ByteArray = byteArrayOf(0x01)
    fun cmdStop(): ByteArray = byteArrayOf(0x02)
    fun cmdErase(): ByteArray = byteArrayOf(0x03)

    /** RAW_START {0x08, fromSample u32 LE}. */
    fun cmdRawStart(fromSample: Long): ByteArray =
        byteArrayOf(
            0x08,
            (fromSample and 0xFF).toByte(),
            ((fromSample shr 8) and 0xFF).toByte(),
            ((fromSample shr 16) and 0xFF).toByte(),
            ((fromSample shr 24) and 0xFF).toByte(),
        )

    fun cmdRawStop(): ByteArray = byteArrayOf(0x09)

    fun cmdQueryStatus(): ByteArray = byteArrayOf(0x05)
    /**
     * Opcode 0x04 followed by all 8 bytes of epochMs, least significant first. For example, 1000
     * ms encodes as 04 E8 03 00 00 00 00 00 00.
     */
    fun cmdSyncTime(epochMs: Long): ByteArray {
        val b = ByteArray(9)
        b[0] = 0x04
        for (i in 0 until 8) b[1 + i] = ((epochMs shr (8 * i)) and 0xFF).toByte()
        return b
    }
    /**
     * Clamped to 0..65535, then sent low byte first. For example, 300 mm encodes as 06 2C 01, and
     * a negative value is sent as 0.
     */
    fun cmdSetRacketRadius(mm: Int): ByteArray {
        val v = mm.coerceIn(0, 0xFFFF)
        return byteArrayOf(0x06, (v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte())
    }
    /**
     * Same layout with opcode 0x07. The 16-bit clamp matches the width of seq in STROKE packets.
     */
    fun cmdResend(fromSeq: Int): ByteArray {
        val v = fromSeq.coerceIn(0, 0xFFFF)
        return byteArrayOf(0x07, (v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte())
    }

    /**
     * u8 masks off sign extension, and u16/u32 read little-endian. i16 reinterprets the 16 bits as
     * signed, so FF FF gives -1. u32 returns a Long, so values at or above 2^31 stay positive.
     */
    private fun u8(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF)
    private fun u16(b: ByteArray, i: Int) = u8(b, i) or (u8(b, i + 1) shl 8)
    private fun i16(b: ByteArray, i: Int) = u16(b, i).toShort().toInt()
    private fun u32(b: ByteArray, i: Int) =
        (u16(b, i).toLong()) or (u16(b, i + 2).toLong() shl 16)

    /**
     * CRC-8 with polynomial 0x07, initial value 0, MSB first, no reflection and no final XOR,
     * computed over the first len bytes. Packets carry it in their last byte.
     */
    fun crc8(data: ByteArray, len: Int): Int {
        var crc = 0
        for (i in 0 until len) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF }
        }
        return crc
    }

    /** Parse a 20 B STROKE packet. Returns null on bad length/type or CRC fail
     *  (bad packet ⇒ ignored). */
    fun parseStroke(b: ByteArray): StrokeEvent? {
        // Shorter input is rejected. Longer input is accepted, but only the first 20 bytes are
        // read and checked.
        if (b.size < STROKE_LEN) return null
        if (u8(b, 0) != TYPE_STROKE) return null
        if (crc8(b, STROKE_LEN - 1) != u8(b, STROKE_LEN - 1)) return null
        // Bit 0 is gyro clipping and bit 1 is accelerometer saturation. The other fields scale as
        // follows: conf byte 150 gives 0.75 (capped at 200 gives 1.0), speed 253 gives 25.3 km/h,
        // and the angles are signed tenths of a degree. Byte 1 is not read.
        val flags = u8(b, 18)
        return StrokeEvent(
            seq = u16(b, 2),
            tMs = u32(b, 4),
            cls = StrokeClass.of(u8(b, 8)),
            conf = u8(b, 9).coerceAtMost(200) / 200f,
            speedKmh = u16(b, 10) / 10f,
            faceDeg = i16(b, 12) / 10f,
            shaftDeg = i16(b, 14) / 10f,
            gyroPeakDps = u16(b, 16),
            gyroClipped = flags and 0x01 != 0,
            accSaturated = flags and 0x02 != 0,
        )
    }

    fun parseStatus(b: ByteArray): DeviceStatus? {
        if (b.size < STATUS_LEN) return null
        if (u8(b, 0) != TYPE_STATUS) return null
        if (crc8(b, STATUS_LEN - 1) != u8(b, STATUS_LEN - 1)) return null
        // The high byte is major and the low byte is minor, so 0x0102 gives "v1.2". Temperature is
        // in hundredths, so 2534 gives 25.34 °C.
        val fw = u16(b, 10)
        return DeviceStatus(
            state = BoardState.of(u8(b, 2)),
            batteryPct = u8(b, 3),
            freeSamples = u32(b, 4),
            freeFreshEvents = u16(b, 8),
            fwVersion = "v${(fw shr 8) and 0xFF}.${fw and 0xFF}",
            tempC = u16(b, 12) / 100f,
        )
    }

    /** RAW_SAMPLES packet {start u32 LE (first sample index), i16 LE × 6 × N}.
     *  Returns the start sample index + the interleaved i16 values (6 per sample), or null. */
    fun parseRaw(b: ByteArray): Pair<Long, ShortArray>? {
        // Needs the 4-byte start index plus at least one 12-byte sample, and the payload must hold
        // whole samples. For example, 28 bytes gives 2 samples, which is 12 shorts.
        if (b.size < 4 + 12) return null
        if ((b.size - 4) % 12 != 0) return null
        val seq0 = u32(b, 0)
        val out = ShortArray(((b.size - 4) / 12) * 6)
        var p = 4
        var i = 0
        // Each value is assembled little-endian. toShort keeps the two's-complement sign.
        while (i < out.size) {
            out[i++] = (u8(b, p) or (u8(b, p + 1) shl 8)).toShort(); p += 2
        }
        return seq0 to out
    }

    /** Encode a StrokeEvent to the 20 B wire packet. */
    fun encodeStroke(e: StrokeEvent): ByteArray {
        // Clamping keeps each value inside its field. Angles are clamped as signed, then masked to
        // 16 bits, so -12.5° becomes -125, which is 0xFF83. That decodes back through i16.
        val b = ByteArray(STROKE_LEN)
        fun put16(i: Int, v: Int) { b[i] = (v and 0xFF).toByte(); b[i + 1] = (v shr 8 and 0xFF).toByte() }
        b[0] = TYPE_STROKE.toByte()
        // parseStroke does not read this byte.
        b[1] = 0x01
        put16(2, e.seq)
        put16(4, (e.tMs and 0xFFFF).toInt()); put16(6, (e.tMs shr 16 and 0xFFFF).toInt())
        b[8] = e.cls.cid.toByte()
        // Maps 0..1 onto 0..200, the range parseStroke divides by.
        b[9] = (e.conf * 200).toInt().coerceIn(0, 200).toByte()
        put16(10, (e.speedKmh * 10).toInt().coerceIn(0, 0xFFFF))
        put16(12, (e.faceDeg * 10).toInt().coerceIn(-32768, 32767) and 0xFFFF)
        put16(14, (e.shaftDeg * 10).toInt().coerceIn(-32768, 32767) and 0xFFFF)
        put16(16, e.gyroPeakDps.coerceIn(0, 0xFFFF))
        b[18] = ((if (e.gyroClipped) 1 else 0) or ((if (e.accSaturated) 1 else 0) shl 1)).toByte()
        // Written last so that it covers bytes 0..18 exactly as parseStroke checks them.
        b[19] = crc8(b, STROKE_LEN - 1).toByte()
        return b
    }
}
