/*
 * Simulates a stroke-sensing board without hardware, so the rest of the app can be driven through
 * the StrokeSource interface. Scanning reveals one fixed device after a delay, and connecting sets
 * a default device status after another delay. Sending a start command launches one coroutine that
 * emits, for each class in StrokeClass.STROKES, ten randomized strokes built from per-class
 * baselines, updating the shared status after each one. Stop, disconnect or a new start cancel
 * that coroutine through the shared job field.
 */
package com.melvitra.swing.ble

import com.melvitra.swing.model.BoardState
import com.melvitra.swing.model.ConnState
import com.melvitra.swing.model.DeviceStatus
import com.melvitra.swing.model.DiscoveredDevice
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 无硬件模拟器。连上后发送开始命令即播放一场演示数据：八类各 10 拍，
 * 逐拍发实时 STROKE 并更新会话状态，播完自动结束。
 */
class SimulatorSource(private val scope: CoroutineScope) : StrokeSource {
    companion object { const val ADDRESS = "SIM:00:00:00:00" }

    /**
     * Holds the running demo feed; startFeed replaces it, and stopFeed and disconnect cancel and
     * clear it.
     */
    private var job: Job? = null

    private val _connState = MutableStateFlow(ConnState.DISCONNECTED)
    override val connState: StateFlow<ConnState> = _connState.asStateFlow()

    private val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    override val devices: StateFlow<List<DiscoveredDevice>> = _devices.asStateFlow()

    private val _status = MutableStateFlow(DeviceStatus())
    override val status: StateFlow<DeviceStatus> = _status.asStateFlow()

    /**
     * The 256-slot buffer lets emit return without waiting for a slow collector until that many
     * strokes are pending.
     */
    private val _strokes = MutableSharedFlow<StrokeEvent>(extraBufferCapacity = 256)
    override val strokes: SharedFlow<StrokeEvent> = _strokes.asSharedFlow()

    private val _message = MutableSharedFlow<String>(extraBufferCapacity = 32)
    override val message: SharedFlow<String> = _message.asSharedFlow()

    /**
     * Fixed seed, so a fresh instance always replays the same random sequence; later feeds
     * continue that sequence instead of restarting it.
     */
    private val rnd = Random(0)

    // 每类的特征基准值：shaft / face / 峰值速度
    private data class Profile(val shaft: Float, val face: Float, val speed: Float)
    private val profiles = mapOf(
        StrokeClass.CLEAR    to Profile(50f,  42f,  95f),
        StrokeClass.DROP     to Profile(53f,  30f,  55f),
        StrokeClass.SMASH    to Profile(52f,  11f,  125f),
        StrokeClass.NET      to Profile(-15f, 34f,  25f),
        StrokeClass.LIFT     to Profile(-23f, 44f,  60f),
        StrokeClass.DRIVE    to Profile(62f,  24f,  70f),
        StrokeClass.BH_CLEAR to Profile(27f,  30f,  80f),
        StrokeClass.BH_TRANS to Profile(51f,  28f,  40f)
    )

    /**
     * After 600 ms the single simulated device is listed and the state returns to DISCONNECTED.
     */
    override fun startScan() {
        _connState.value = ConnState.SCANNING
        scope.launch {
            delay(600)
            _devices.value = listOf(DiscoveredDevice(ADDRESS, "LX-模拟器", -48))
            _connState.value = ConnState.DISCONNECTED
        }
    }

    override fun stopScan() {
        if (_connState.value == ConnState.SCANNING) _connState.value = ConnState.DISCONNECTED
    }

    /**
     * The address is not checked, so any value leads to CONNECTED after 400 ms.
     */
    override fun connect(address: String) {
        _connState.value = ConnState.CONNECTING
        scope.launch {
            delay(400)
            _connState.value = ConnState.CONNECTED
            _status.value = DeviceStatus(BoardState.IDLE, 87, 0L, 0, "v0.0(模拟)", 12.5f)
            _message.emit("已连接模拟器（不是真板子）")
        }
    }

    /**
     * Cancels the feed before resetting status, so a running demo cannot write RECORDING state
     * back after the reset.
     */
    override fun disconnect() {
        job?.cancel(); job = null
        _connState.value = ConnState.DISCONNECTED
        _status.value = DeviceStatus()
    }

    /**
     * Only the first byte is read: 1 starts the demo, 2 stops it, 3 zeroes flashUsedPct, and
     * anything else or an empty array is ignored.
     */
    override fun send(cmd: ByteArray) {
        when (cmd.getOrNull(0)?.toInt()) {
            1 -> startFeed()
            2 -> stopFeed()
            3 -> _status.value = _status.value.copy(flashUsedPct = 0f)
        }
    }

    private fun stopFeed() {
        job?.cancel(); job = null
        _status.value = _status.value.copy(state = BoardState.IDLE)
    }

    private fun startFeed() {
        job?.cancel()
        _status.value = _status.value.copy(state = BoardState.RECORDING, sessionMs = 0, strokeCount = 0)
        job = scope.launch {
            var seq = 0
            // Simulated session clock for tMs, starting at 3000 and advanced by each gap and rest;
            // wall-clock time is tracked separately through t0.
            var t = 3000L
            val t0 = System.currentTimeMillis()
            StrokeClass.STROKES.forEachIndexed { gi, c ->
                repeat(10) {                                   // 每类 10 拍
                    val gap = 2200 + rnd.nextLong(900)          // 拍间隔 2200–3099 ms
                    delay(gap); t += gap
                    seq = emitStroke(c, t, t0, seq)
                }
                // The 8000 ms rest is skipped after the last class, so the demo ends 1200 ms after
                // its final stroke.
                if (gi < StrokeClass.STROKES.lastIndex) { delay(8000); t += 8000 }  // 换类留休息
            }
            delay(1200)
            _status.value = _status.value.copy(state = BoardState.IDLE)
            _message.emit("演示数据已播完（八类各 10 拍），本场自动结束")
        }
    }

    private suspend fun emitStroke(sc: StrokeClass, t: Long, t0: Long, seq: Int): Int {
        // A class with no profile emits nothing and leaves seq unchanged, so numbering stays
        // continuous.
        val p = profiles[sc] ?: return seq
        // The factor lies in 0.88 to 1.12, so a CLEAR baseline of 95 gives about 83.6 to 106.4
        // km/h.
        val speed = p.speed * (rnd.nextFloat() * 0.24f + 1f - 0.12f)
        // Capped at 4000. A SMASH at 125 × 1.11 is about 138.8, and 138.8 × 28.94 ≈ 4016, so it is
        // capped. Anything from 3950 up sets gyroClipped.
        val dps = (speed * 28.94f).roundToInt().coerceAtMost(4000)
        // Confidence spans 0.72 to 0.99, face varies by ±8 and shaft by ±9 around the baseline,
        // and accSaturated follows speed above 90.
        val ev = StrokeEvent(
            seq = seq, tMs = t, cls = sc,
            conf = 0.72f + rnd.nextFloat() * 0.27f,
            speedKmh = speed,
            faceDeg = p.face + (rnd.nextFloat() * 16f - 8f),
            shaftDeg = p.shaft + (rnd.nextFloat() * 18f - 9f),
            gyroPeakDps = dps, gyroClipped = dps >= 3950, accSaturated = speed > 90f
        )
        _strokes.emit(ev)
        // Each stroke adds 0.05 to flashUsedPct, capped at 100, so eighty strokes add 4.
        _status.value = _status.value.copy(
            sessionMs = System.currentTimeMillis() - t0,
            strokeCount = seq + 1,
            flashUsedPct = (_status.value.flashUsedPct + 0.05f).coerceAtMost(100f)
        )
        return seq + 1
    }
}
