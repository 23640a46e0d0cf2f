/*
 * Implements StrokeSource over Android BLE. A low-latency scan filtered by service UUID fills the
 * device list, and connect opens an LE GATT client. The callback chain then runs an MTU request,
 * service discovery, notification subscription and the first commands. Descriptor and
 * characteristic writes go through a queue on the main thread that runs one operation at a time
 * and moves on only when the matching write callback calls opDone. Notifications are routed by
 * characteristic: raw packets go to rawData and all others are parsed as stroke or status. State
 * is held in StateFlows, and events and messages go out through SharedFlows via tryEmit.
 */
package com.melvitra.swing.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import com.melvitra.swing.model.ConnState
import com.melvitra.swing.model.DeviceStatus
import com.melvitra.swing.model.DiscoveredDevice
import com.melvitra.swing.model.StrokeEvent
import java.util.ArrayDeque
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Android 蓝牙客户端：扫描、连接、处理 GATT 事件、指令串行化。
 *
 * 扫描失败、权限缺失都转成友好提示；连接使用 TRANSPORT_LE。
 */
@SuppressLint("MissingPermission")
class SwingBleClient(private val context: Context) : StrokeSource {
    private val tag = "SwingBle"
    /**
     * Queue changes and GATT follow-up calls are posted to this main-looper handler, so the queue
     * is read and written on one thread even when GATT callbacks arrive on another.
     */
    private val main = Handler(Looper.getMainLooper())

    private val _connState = MutableStateFlow(ConnState.DISCONNECTED)
    override val connState = _connState.asStateFlow()
    private val _devices = MutableStateFlow(emptyList<DiscoveredDevice>())
    override val devices = _devices.asStateFlow()
    private val _status = MutableStateFlow(DeviceStatus())
    override val status = _status.asStateFlow()
    /**
     * tryEmit never suspends, so once 256 strokes are buffered for a slow collector, further
     * strokes are dropped instead of blocking the GATT callback.
     */
    private val _strokes = MutableSharedFlow<StrokeEvent>(extraBufferCapacity = 256)
    override val strokes = _strokes.asSharedFlow()
    private val _message = MutableSharedFlow<String>(extraBufferCapacity = 32)
    override val message = _message.asSharedFlow()

    private val adapter by lazy {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }
    private var scanning = false
    /**
     * Posted 30 s after a scan starts; the scanning check makes it do nothing if the scan has
     * already stopped.
     */
    private val scanTimeout = Runnable { if (scanning) stopScan() }
    private var gatt: BluetoothGatt? = null

    // ==== 指令串行队列 ==================================================
    // GATT 操作要一个一个来：等上一个写回调（onCharacteristicWrite/onDescriptorWrite）后再发下一个。
    private val opQueue = ArrayDeque<() -> Unit>()
    /**
     * True from the start of an op until opDone runs; while it is true, enqueue only appends.
     */
    private var opBusy = false

    private fun enqueue(op: () -> Unit) {
        main.post {
            opQueue.add(op)
            if (!opBusy) nextOp()
        }
    }

    /**
     * Runs the head op, or clears opBusy when the queue is empty so that the next enqueue starts
     * at once.
     */
    private fun nextOp() {
        val op = opQueue.poll() ?: run { opBusy = false; return }
        opBusy = true; op()
    }

    /**
     * Called from the write callbacks; posting keeps the release of opBusy on the same thread as
     * enqueue.
     */
    private fun opDone() {
        main.post { opBusy = false; nextOp() }
    }

    // ==== 扫描 ==========================================================
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.device?.name ?: result.scanRecord?.deviceName ?: return
            if (!name.startsWith(Protocol.NAME_PREFIX)) return
            val d = DiscoveredDevice(result.device.address, name, result.rssi)
            // Replaces any older entry for the same address, then sorts by strongest signal: with
            // A at -60 and B at -70, a new A reading of -80 gives B(-70), A(-80).
            _devices.value = (_devices.value.filterNot { it.address == d.address } + d)
                .sortedByDescending { it.rssi }
        }

        // Resetting scanning here keeps a later startScan from returning early.
        override fun onScanFailed(errorCode: Int) {
            scanning = false; _connState.value = ConnState.DISCONNECTED
            _message.tryEmit("扫描失败，错误码 $errorCode")
        }
    }

    override fun startScan() {
        val a = adapter
        if (a == null || !a.isEnabled) {
            _message.tryEmit("蓝牙未开启"); return
        }
        if (scanning) return
        // Clearing first means the list shows only devices seen by this scan.
        _devices.value = emptyList()
        // 按服务 UUID 过滤，回调里再只保留 LX- 开头的设备
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(Protocol.SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            a.bluetoothLeScanner?.startScan(listOf(filter), settings, scanCallback)
            scanning = true; _connState.value = ConnState.SCANNING
            main.removeCallbacks(scanTimeout)           // an earlier scan's timer must not stop this one
            main.postDelayed(scanTimeout, 30_000)  // 30 秒后自动停止扫描
        } catch (e: SecurityException) {
            _message.tryEmit("缺少蓝牙权限")
        }
    }

    override fun stopScan() {
        if (!scanning) return
        scanning = false
        try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (e: SecurityException) { Log.w(tag, "stopScan: ${e.message}") }
        // Only SCANNING is reset, so the CONNECTING state that connect sets right after this call
        // is not overwritten.
        if (_connState.value == ConnState.SCANNING) _connState.value = ConnState.DISCONNECTED
    }

    override fun connect(address: String) {
        stopScan()
        val dev = adapter?.getRemoteDevice(address)
        if (dev == null) { _message.tryEmit("找不到设备 $address"); return }
        _connState.value = ConnState.CONNECTING
        // Ops left from an earlier link are dropped so the new link does not start blocked behind
        // a write whose callback will not come.
        opQueue.clear(); opBusy = false
        // An earlier client, open or still connecting, is closed so it neither leaks nor reports
        // a late disconnect against the new one.
        gatt?.close()
        // BLE 连接用 TRANSPORT_LE，避免 OS 判断错地址类型
        gatt = dev.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    override fun disconnect() {
        gatt?.disconnect(); gatt?.close(); gatt = null
        opQueue.clear(); opBusy = false
        _connState.value = ConnState.DISCONNECTED; _status.value = DeviceStatus()
    }

    private val _rawData = MutableSharedFlow<Pair<Long, ShortArray>>(extraBufferCapacity = 256)
    val rawData = _rawData.asSharedFlow()

    // ==== GATT 事件 ======================================================
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Stays CONNECTING until the service is found; CONNECTED is set only in
                    // onServicesDiscovered.
                    _connState.value = ConnState.CONNECTING
                    // 连上后先协商 MTU，再发现服务；MTU 是异步的
                    main.post { if (!g.requestMtu(256)) g.discoverServices() }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    _connState.value = ConnState.DISCONNECTED; _status.value = DeviceStatus()
                    // The pending op's write callback will not arrive after the link drops, so the
                    // queue is cleared to avoid a permanent stall.
                    main.post { opQueue.clear(); opBusy = false }   // queue changes stay on main
                    // With gatt null, send reports not connected until the next connect.
                    g.close(); gatt = null
                    if (status != BluetoothGatt.GATT_SUCCESS)
                        _message.tryEmit("连接断开（status=$status）")
                }
            }
        }

        // Reached only when requestMtu returned true; a failed negotiation is reported but does
        // not stop the connection.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS)
                _message.tryEmit("MTU 协商失败，原始数据会很慢")
            main.post { g.discoverServices() }    // 无论 MTU 成败都继续走服务发现
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // A failed discovery, or a device that lacks the service, counts as the wrong device
            // and is disconnected.
            if (status != BluetoothGatt.GATT_SUCCESS || g.getService(Protocol.SERVICE) == null) {
                _message.tryEmit("没找到挥拍服务，固件版本可能不对")
                disconnect(); return  // 非目标设备，断开
            }
            _connState.value = ConnState.CONNECTED
            enableNotify(g, Protocol.CHAR_STROKE)   // 逐个写 CCCD 串行化（BLE 限制）
            enableNotify(g, Protocol.CHAR_STATUS)
            enableNotify(g, Protocol.CHAR_RAW)
            // The five ops enter the queue in call order, so all three subscriptions finish before
            // the time sync and the status query are written.
            send(Protocol.cmdSyncTime(System.currentTimeMillis()))
            send(Protocol.cmdQueryStatus())
        }

        // Each write result, failed or not, releases the queue so the later ops still run.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) _message.tryEmit("订阅失败 status=$status")
            opDone()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) _message.tryEmit("命令发送失败 status=$status")
            opDone()
        }

        // Both overloads feed dispatch; this one receives the value directly.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = dispatch(c, value)

        // API 32 及以下走这个回调，用 value getter 取数据
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            c.value?.let { dispatch(c, it) }
        }
    }

    /**
     * A missing characteristic enqueues nothing. A missing descriptor calls opDone inside the op,
     * since no write callback would follow.
     */
    private fun enableNotify(g: BluetoothGatt, uuid: UUID) {
        val ch = g.getService(Protocol.SERVICE)?.getCharacteristic(uuid) ?: return
        enqueue {
            g.setCharacteristicNotification(ch, true)
            val d = ch.getDescriptor(Protocol.CCCD) ?: run { opDone(); return@enqueue }
            val v = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // API 33 and later pass the value in the call; older versions store it on the
            // descriptor before writing.
            if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, v) else {
                @Suppress("DEPRECATION") run { d.value = v; g.writeDescriptor(d) }
            }
        }
    }

    /**
     * gatt and the control characteristic are checked when send is called and captured for the
     * queued write, not looked up again when it runs.
     */
    override fun send(cmd: ByteArray) {
        val g = gatt ?: run { _message.tryEmit("未连接，命令未发出"); return }
        val ch = g.getService(Protocol.SERVICE)?.getCharacteristic(Protocol.CHAR_CONTROL)
            ?: run { _message.tryEmit("设备没有控制特征值"); return }
        enqueue {
            if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(ch, cmd, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            else { @Suppress("DEPRECATION") run { ch.value = cmd; ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; g.writeCharacteristic(ch) } }
        }
    }

    // ==== 数据分发 =====================================================
    private fun dispatch(c: BluetoothGattCharacteristic, data: ByteArray) {
        if (c.uuid == Protocol.CHAR_RAW) {
            Protocol.parseRaw(data)?.let { _rawData.tryEmit(it) }
        } else {
            handlePacket(data)
        }
    }

    /**
     * The stroke parser is tried first, then the status parser, and the first non-null result
     * wins. Only a packet rejected by both produces the size message; for example, an unparsed
     * 7-byte packet reports 7.
     */
    private fun handlePacket(data: ByteArray) {
        Protocol.parseStroke(data)?.let { _strokes.tryEmit(it); return }
        Protocol.parseStatus(data)?.let { _status.value = it; return }
        _message.tryEmit("收到无法解析的数据包（${data.size} 字节）")
    }

    fun startRaw(fromSample: Long = 0) = send(Protocol.cmdRawStart(fromSample))
    fun stopRaw() = send(Protocol.cmdRawStop())
}
