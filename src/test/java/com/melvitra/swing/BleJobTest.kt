/*
 * Drives the app's real BLE client through the screen against Robolectric's Bluetooth shadows. The
 * Setup rule enables BLE, grants scan and connect permissions, seeds the swing_upload prefs and
 * names two devices. For each connectGatt it offers a fake service and wraps the client's
 * callback, recording descriptor and CONTROL writes. Tests then push notifications straight into
 * the client's callback through notify() and check the screen text and the recorded writes.
 * connect() must run first, since gatt and client are set only inside the connection interceptor.
 */
package com.melvitra.swing

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback as Cb
import android.bluetooth.BluetoothGattCharacteristic as Ch
import android.bluetooth.BluetoothGattDescriptor as Desc
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvitra.swing.ble.Protocol
import com.melvitra.swing.ble.Protocol.CHAR_RAW
import com.melvitra.swing.ble.Protocol.CHAR_STATUS
import com.melvitra.swing.ble.Protocol.CHAR_STROKE
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The real SwingBleClient, driven through the screen, against Robolectric's Bluetooth shadows. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class BleJobTest {
    /**
     * A getter, so each access reads the adapter of the current test's app.
     */
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val writes = mutableListOf<ByteArray>()   // CONTROL writes, in order
    private val cccds = mutableListOf<UUID>()         // characteristics whose CCCD was written
    private lateinit var client: Cb                   // SwingBleClient's own callback
    private lateinit var gatt: BluetoothGatt

    /**
     * Three notify characteristics, each with a CCCD descriptor the client can write, plus a
     * writable CONTROL characteristic.
     */
    private fun service() = BluetoothGattService(Protocol.SERVICE, 0).apply {
        for (u in listOf(CHAR_STROKE, CHAR_STATUS, CHAR_RAW)) addCharacteristic(
            Ch(u, Ch.PROPERTY_NOTIFY, 0).apply { addDescriptor(Desc(Protocol.CCCD, Desc.PERMISSION_WRITE)) })
        addCharacteristic(Ch(Protocol.CHAR_CONTROL, Ch.PROPERTY_WRITE, Ch.PERMISSION_WRITE))
    }

    @get:Rule(order = 0) val board = Setup(stub = false) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // commit writes synchronously, so the prefs are in place before the activity starts.
        app.getSharedPreferences("swing_upload", 0).edit().putString("token", "tk")
            .putString("user_id", "u1").putString("nickname", "阿羽").putString("email", "a@b.cn").commit()
        // A second device with another name; connect() checks that it never appears in the list.
        shadowOf(adapter.getRemoteDevice(OTHER)).setName("HR-Band")
        val dev = adapter.getRemoteDevice(ADDR)
        shadowOf(dev).setName("LX-TEST01")
        // Each connectGatt: offer the service, and record writes on their way back to the client.
        shadowOf(dev).setGattConnectionInterceptor { g ->
            val sg = shadowOf(g)
            sg.addDiscoverableService(service())
            // Keeps the gatt and the client's own callback so notify() can call it directly.
            gatt = g; client = sg.gattCallback
            val c = client
            // Every callback is forwarded unchanged; descriptor and characteristic writes are
            // recorded first.
            sg.setGattCallback(object : Cb() {
                override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = c.onConnectionStateChange(g, s, n)
                override fun onMtuChanged(g: BluetoothGatt, m: Int, s: Int) = c.onMtuChanged(g, m, s)
                override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = c.onServicesDiscovered(g, s)
                override fun onDescriptorWrite(g: BluetoothGatt, d: Desc, s: Int) {
                    cccds += d.characteristic.uuid; c.onDescriptorWrite(g, d, s)
                }
                @Suppress("DEPRECATION")
                override fun onCharacteristicWrite(g: BluetoothGatt, ch: Ch, s: Int) {
                    // Copied because the characteristic's value buffer can be replaced by a later
                    // write.
                    writes += ch.value.copyOf(); c.onCharacteristicWrite(g, ch, s)
                }
            })
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); idle() }
    private fun has(text: String) = rule.onNodeWithText(text).assertExists()
    private fun none(text: String) = rule.onAllNodesWithText(text).assertCountEquals(0)
    private fun SemanticsNode.text() = config.getOrNull(Text)?.joinToString()
    /** The text shown right after [label], e.g. a tile's value. */
    private fun textAfter(label: String): String? {
        // Takes the label's parent and returns its next sibling's text. It throws if the label is
        // missing or is the last child.
        val kids = rule.onNodeWithText(label).fetchSemanticsNode().parent!!.children
        return kids[kids.indexOfFirst { it.text() == label } + 1].text()
    }
    private fun notify(uuid: UUID, value: ByteArray) {
        // Calls the client as if the board had sent a notification, then lets the main thread
        // settle.
        client.onCharacteristicChanged(gatt, gatt.getService(Protocol.SERVICE).getCharacteristic(uuid), value)
        idle()
    }

    private fun stroke(seq: Int, cls: StrokeClass, tMs: Long, kmh: Float) = Protocol.encodeStroke(
        StrokeEvent(seq, tMs, cls, 0.9f, kmh, 5f, 30f, 900, false, false))

    /**
     * 16 bytes: byte 2 carries the state (tests use 0 for 待机, 1 for 采集中 and 2 to end a session).
     * Byte 3 shows as 87 on screen. Bytes 12–13 hold 2534 low byte first. Byte 15 is crc8 over the
     * first 15 bytes.
     */
    private fun status(state: Int) = ByteArray(16).also { b ->
        b[0] = 2; b[2] = state.toByte(); b[3] = 87; b[5] = 0x10; b[8] = 5
        b[10] = 2; b[11] = 1                          // fw 0x0102 → v1.2
        b[12] = (2534 and 0xFF).toByte(); b[13] = (2534 shr 8).toByte()
        b[15] = Protocol.crc8(b, 15).toByte()
    }

    /** RAW packet {start u32 LE, i16×6 per frame}; frame f axis k holds f*10+k. */
    private fun raw(start: Int, frames: Int) = ByteArray(4 + 12 * frames).also { b ->
        for (i in 0..3) b[i] = (start shr (8 * i)).toByte()
        // Only each i16's low byte is set and the high byte stays 0. For example, start 2, frame
        // 1, axis 3 gives 33.
        for (f in 0 until frames) for (k in 0..5) b[4 + f * 12 + k * 2] = ((start + f) * 10 + k).toByte()
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** 设备 tab: scan, pick LX-TEST01, let the board accept the link, report an idle status. */
    private fun connect() {
        tap("搜索球拍")
        for (cb in shadowOf(adapter.bluetoothLeScanner).scanCallbacks) {
            cb.onScanResult(1, ScanResult(adapter.getRemoteDevice(OTHER), null, -40, 0))
            cb.onScanResult(1, ScanResult(adapter.getRemoteDevice(ADDR), null, -60, 0))
        }
        idle()
        // Two "01" nodes are the device count and the row index; none("02") confirms that the
        // other device was filtered out.
        has(ADDR); has("LX-TEST01"); none("HR-Band"); none("02")   // "01": count and row index
        assertEquals(2, rule.onAllNodesWithText("01").fetchSemanticsNodes().size)
        tap("LX-TEST01")
        has("连接中")
        // Fires the connection state change, which leads the client on to MTU, discovery and CCCD
        // writes.
        shadowOf(gatt).notifyConnection(ADDR); idle()
        notify(CHAR_STATUS, status(0))
    }

    private fun startTraining() {
        tap("训练"); tap("开始训练")
    }

    @Test fun bluetoothOffIsReported() {
        shadowOf(adapter).setEnabled(false)
        tap("搜索球拍")
        has("蓝牙未开启")
        has("未连接")
    }

    @Test fun scanConnectAndStatus() {
        connect()
        has("待机"); has("87"); has("v1.2"); has("断开连接")
        notify(CHAR_STATUS, status(1))
        has("采集中")
        // CCCDs are enabled in this order: stroke, status, raw.
        assertEquals(listOf(CHAR_STROKE, CHAR_STATUS, CHAR_RAW), cccds)
        assertEquals(2, writes.size)
        assertEquals(0x04, writes[0][0].toInt()); assertEquals(9, writes[0].size)
        // Rebuilds bytes 1–8 as a little-endian value, which must be within a minute of the
        // current time in milliseconds.
        val t = (1..8).sumOf { (writes[0][it].toLong() and 0xFF) shl (8 * (it - 1)) }
        assertTrue(Math.abs(t - System.currentTimeMillis()) < 60_000)
        assertArrayEquals(bytes(0x05), writes[1])
        tap("断开连接")
        has("搜索球拍"); has("未连接")
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test fun liveStrokesLostAndResend() {
        connect(); startTraining()
        // Starting training writes 0x01 and then 0x08 with four zero bytes.
        assertArrayEquals(bytes(0x01), writes[writes.size - 2])
        assertArrayEquals(bytes(0x08, 0, 0, 0, 0), writes.last())
        notify(CHAR_STROKE, stroke(0, StrokeClass.CLEAR, 1000, 30f))
        notify(CHAR_STROKE, stroke(2, StrokeClass.SMASH, 2000, 150f))
        // The repeated seq 0 is ignored: the last stroke stays SMASH and DROP never shows.
        notify(CHAR_STROKE, stroke(0, StrokeClass.DROP, 3000, 60f))   // repeat of seq 0
        assertEquals("杀球", textAfter("最近一拍")); none("吊球")
        // seq 1 is missing between 0 and 2, so one stroke is counted lost.
        assertEquals("1", textAfter("丢包"))
        tap("向板子请求补发 →")
        // The resend request carries the lost seq 1 as two bytes, low byte first.
        assertArrayEquals(bytes(0x07, 0x01, 0x00), writes.last())

        notify(CHAR_RAW, raw(2, 2))                   // frames 2..3 before 0..1
        notify(CHAR_RAW, raw(0, 2))
        val bin = File(app.filesDir, "raw").listFiles()!!.single()
        // 4 frames × 12 bytes = 48, so the file holds frames in order despite the order they
        // arrived in.
        assertEquals(48L, bin.length())
        val data = bin.readBytes()
        assertEquals((0 until 4).flatMap { f -> (0..5).map { f * 10 + it } },
            (0 until 24).map { data[it * 2].toInt() })

        notify(CHAR_STATUS, status(1))
        // State 2 ends the session, and the app writes 0x02 and then 0x09.
        notify(CHAR_STATUS, status(2))
        has("查看本次报告")
        assertArrayEquals(bytes(0x02), writes[writes.size - 2])
        assertArrayEquals(bytes(0x09), writes.last())
        tap("历史")
        // Two strokes are recorded; the duplicate seq 0 was not counted.
        rule.onNodeWithText("2 拍", substring = true).assertExists()
    }

    @Test fun manualStopEndsTheSessionOnce() {
        connect(); startTraining()
        notify(CHAR_STATUS, status(1))
        notify(CHAR_STROKE, stroke(0, StrokeClass.CLEAR, 1000, 30f))
        rule.onNodeWithText("结束训练").performScrollTo().performClick(); idle()
        notify(CHAR_STATUS, status(0))                // the board confirms the stop
        has("查看本次报告")
        // The board's later idle status must not cause a second stop write.
        assertEquals(1, writes.count { it.contentEquals(bytes(0x02)) })
    }

    @Test fun badPacketsAreReportedNotCounted() {
        connect(); startTraining()
        notify(CHAR_STROKE, stroke(0, StrokeClass.CLEAR, 1000, 30f))
        // Flips the last byte of the 20-byte packet, so it can no longer be parsed.
        val bad = stroke(3, StrokeClass.SMASH, 2000, 88f).also { it[19] = (it[19].toInt() xor 0x5A).toByte() }
        notify(CHAR_STROKE, bad)
        rule.waitUntil(3000) {
            rule.onAllNodesWithText("收到无法解析的数据包（20 字节）").fetchSemanticsNodes().isNotEmpty()
        }
        // The rejected seq 3 neither becomes the last stroke nor counts seq 1–2 as lost.
        assertEquals("高远", textAfter("最近一拍")); assertEquals("0", textAfter("丢包"))
        none("杀球"); none("88")
        // Lets the first error message time out before the next one.
        rule.mainClock.advanceTimeBy(10_000)
        // A 7-byte packet is rejected for its length alone.
        notify(CHAR_STROKE, bytes(0x01, 0, 3, 0, 0, 0, 0))
        rule.waitUntil(3000) {
            rule.onAllNodesWithText("收到无法解析的数据包（7 字节）").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("0", textAfter("丢包"))
    }

    @Test fun reconnectResumesRawCapture() {
        connect(); startTraining()
        // Frames 0–2 arrive contiguously and frame 5 arrives alone, leaving 3–4 missing.
        notify(CHAR_RAW, raw(0, 3)); notify(CHAR_RAW, raw(5, 1))   // contiguous 0..2, gap at 3..4
        shadowOf(gatt).notifyDisconnection(ADDR); idle()
        tap("设备"); has("搜索球拍")
        val before = writes.size
        connect()
        val after = writes.drop(before)
        // After reconnecting, the 0x08 write resumes from frame 3, the first gap, written low byte
        // first, and it is sent exactly once.
        assertTrue(after.map { it.toList() }.toString(), after.any { it.contentEquals(bytes(0x08, 3, 0, 0, 0)) })
        assertEquals(1, after.count { it[0].toInt() == 0x08 })
    }

    private companion object {
        const val ADDR = "AA:BB:CC:DD:EE:01"
        const val OTHER = "AA:BB:CC:DD:EE:02"
    }
}
