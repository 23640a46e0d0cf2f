/*
 * Holds every piece of UI state for the swing-capture app as flows, and turns user actions into
 * calls on auth, a stroke source, local session storage and the uploader. At construction it picks
 * a BLE client if the phone reports Bluetooth LE, and a simulator otherwise. bind() then mirrors
 * that source's flows into this model's own flows and feeds strokes into the open session. A
 * session opens with startSession, collects strokes (deduplicated by seq) and raw frames, and
 * closes through stopSession, either by hand or when the board drops out of RECORDING. A closed
 * session with strokes is saved and queued for syncPending. Leaderboard loads read the current
 * board and period and drop any result that has gone stale.
 */
package com.melvitra.swing.vm

import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvitra.swing.ble.Protocol
import com.melvitra.swing.ble.SimulatorSource
import com.melvitra.swing.ble.StrokeSource
import com.melvitra.swing.ble.SwingBleClient
import com.melvitra.swing.data.Account
import com.melvitra.swing.data.Auth
import com.melvitra.swing.data.HttpLeaderboard
import com.melvitra.swing.data.LeaderboardSource
import com.melvitra.swing.data.RawRecorder
import com.melvitra.swing.data.SessionStore
import com.melvitra.swing.data.Uploader
import com.melvitra.swing.model.Board
import com.melvitra.swing.model.BoardState
import com.melvitra.swing.model.ConnState
import com.melvitra.swing.model.DeviceStatus
import com.melvitra.swing.model.DiscoveredDevice
import com.melvitra.swing.model.Leaderboard
import com.melvitra.swing.model.MyStats
import com.melvitra.swing.model.Period
import com.melvitra.swing.model.Session
import com.melvitra.swing.model.StrokeEvent
import com.melvitra.swing.model.myStatsOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 会话 = 一次采集。
 * UI 状态全部走 StateFlow，屏幕只做渲染。
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)
    private val rawRec = RawRecorder(app)
    private val uploader = Uploader(app)
    private val auth = Auth(app)

    // —— 账号 ——
    private val _account = MutableStateFlow<Account?>(
        if (auth.isLoggedIn)
            Account(auth.userId!!, auth.email.orEmpty(), auth.nickname.orEmpty())
        else null)
    /**
     * The initial value is rebuilt from auth when it reports a logged-in user, with a missing
     * email or nickname becoming an empty string; otherwise it stays null until verifyCode
     * succeeds.
     */
    val account = _account.asStateFlow()
    private val _authBusy = MutableStateFlow(false)
    val authBusy = _authBusy.asStateFlow()
    /**
     * Set true only when requestCode succeeds; a successful verify or a logout clears it.
     */
    private val _codeSent = MutableStateFlow(false)       // 已发码，等输码
    val codeSent = _codeSent.asStateFlow()

    /**
     * Read from the uploader on every access rather than cached here.
     */
    val deviceId: String get() = uploader.deviceId

    // —— 待上传队列 + 上传状态 ——
    private val _pendingCount = MutableStateFlow(0)
    val pendingCount = _pendingCount.asStateFlow()
    private val _syncing = MutableStateFlow(false)
    val syncing = _syncing.asStateFlow()

    // —— 蓝牙 ——
    private val _connState = MutableStateFlow(ConnState.DISCONNECTED)
    val connState = _connState.asStateFlow()
    private val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val devices = _devices.asStateFlow()
    private val _status = MutableStateFlow(DeviceStatus())
    val status = _status.asStateFlow()

    // —— 当前采集会话 ——
    private val _session = MutableStateFlow<Session?>(null)
    val session = _session.asStateFlow()

    // —— 历史 ——
    private val _history = MutableStateFlow<List<Session>>(emptyList())
    val history = _history.asStateFlow()

    /**
     * With no replay, a message emitted while nothing collects is lost; while a collector is
     * active, up to 16 messages queue before emit suspends.
     */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val toast = _toast.asSharedFlow()

    // 采集期间以 seq 为键去重
    private val seenSeqs = HashSet<Int>()

    // 原始数据录制的帧数
    private val _rawFrames = MutableStateFlow(0L)
    val rawFrames = _rawFrames.asStateFlow()
    /**
     * Mirrors the open session's missingCount after each new stroke and is reset to 0 by
     * startSession.
     */
    private val _gapWarning = MutableStateFlow(0)  // 当前缺包数
    val gapWarning = _gapWarning.asStateFlow()

    /** 排行榜当前视图 */
    private val ranks: LeaderboardSource = HttpLeaderboard(auth)
    private val _board = MutableStateFlow(Board.SCORE)
    val board = _board.asStateFlow()
    private val _period = MutableStateFlow(Period.WEEK)
    val period = _period.asStateFlow()
    private val _leaderboard = MutableStateFlow<Leaderboard?>(null)
    val leaderboard = _leaderboard.asStateFlow()
    /**
     * Stays at zero values until refreshHistory computes real stats from saved sessions.
     */
    private val _myStats = MutableStateFlow(MyStats(null, 0f, 0f, 0, 0))
    val myStats = _myStats.asStateFlow()

    // 当前数据源
    private var source: StrokeSource =
        if (app.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) SwingBleClient(app)
        else SimulatorSource(viewModelScope)

    /**
     * Jobs started by bind, kept so that a rebind cancels the earlier collectors before starting
     * new ones.
     */
    private val collectJobs = mutableListOf<Job>()

    init {
        // Binding comes first so that source state is mirrored before history loads and the upload
        // retry starts.
        bind()
        refreshHistory()
        syncPending()   // 上次没传完的补传
    }

    // ——— 账号流程 ———
    fun requestCode(email: String) = viewModelScope.launch {
        _authBusy.value = true
        // auth returns a Result; on success its value is the text shown in the toast.
        auth.requestCode(email)
            .onSuccess { _codeSent.value = true; _toast.emit(it) }
            .onFailure { _toast.emit(it.message ?: "发送失败") }
        _authBusy.value = false
    }

    fun verifyCode(email: String, code: String, nickname: String) = viewModelScope.launch {
        _authBusy.value = true
        auth.verify(email, code, nickname)
            .onSuccess { acc ->
                _account.value = acc
                _codeSent.value = false
                // claimed is reported by the verify call; a positive count adds how many earlier
                // sessions were attached to the account.
                _toast.emit(if (acc.claimed > 0) "登录成功，认领了 ${acc.claimed} 场历史记录" else "登录成功")
                // Logging in may unblock uploads, so the pending queue is retried at once.
                syncPending()
            }
            .onFailure { _toast.emit(it.message ?: "验证失败") }
        _authBusy.value = false
    }

    fun logout() = viewModelScope.launch {
        // Only local state is reset after auth.logout; the pending queue is left as it is.
        auth.logout()
        _account.value = null
        _codeSent.value = false
        _toast.emit("已退出登录")
    }

    /**
     * 串行补传待传队列，遇到失败就停。失败不删本地。
     */
    fun syncPending() = viewModelScope.launch {
        // viewModelScope runs on the main thread, so this check-and-set cannot interleave; a
        // second call while syncing returns at once and is not queued.
        if (_syncing.value) return@launch
        _syncing.value = true
        try {
            val pend = store.pending()
            // The count starts at the snapshot size and drops by one per success. Example: 3
            // pending and the 2nd upload fails gives a failure toast, then "已上传 1 场", with
            // pendingCount left at 2.
            _pendingCount.value = pend.size
            var ok = 0
            for (s in pend) {
                val result = uploader.upload(s, APP_VERSION)
                if (!result.isSuccess) {
                    _toast.emit("同步失败: ${result.exceptionOrNull()?.message}")
                    break
                }
                store.markUploaded(s.id); ok++; _pendingCount.value -= 1
            }
            if (ok > 0) _toast.emit("已上传 $ok 场")
        } finally {
            // Cleared in finally so that a cancelled or throwing sync does not block later ones.
            _syncing.value = false
        }
    }

    /** (re)wire flows from current source. */
    private fun bind() {
        // Cancelling first keeps two sources from writing into the same flows.
        collectJobs.forEach { it.cancel() }
        collectJobs.clear()
        // Captured once so that every collector below stays tied to the source that was current
        // when bind ran.
        val s = source
        collectJobs += viewModelScope.launch { s.connState.collect { _connState.value = it } }
        collectJobs += viewModelScope.launch { s.devices.collect { _devices.value = it } }
        collectJobs += viewModelScope.launch {
            s.status.collect { st ->
                val prevState = _status.value.state
                // prevState is read before the overwrite. Example: RECORDING then FULL with an
                // open session stops it, while IDLE then IDLE does nothing.
                _status.value = st
                // 采集中板子自己停了（满/回空闲）→ 自动收口；已手动结束的会话不再收口
                if (_session.value.let { it != null && it.endedAt == null } && prevState == BoardState.RECORDING
                    && (st.state == BoardState.IDLE || st.state == BoardState.FULL)
                ) stopSession()
            }
        }
        collectJobs += viewModelScope.launch { s.message.collect { _toast.emit(it) } }
        collectJobs += viewModelScope.launch { s.strokes.collect { onStroke(it) } }
        // 真实客户端额外提供原始帧流
        (s as? SwingBleClient)?.let { ble ->
            collectJobs += viewModelScope.launch {
                // Each emission is a start index plus samples appended to the recorder, and the
                // recorder's running frame count is published.
                ble.rawData.collect { (start, samples) ->
                    rawRec.append(start, samples); _rawFrames.value = rawRec.frameCount
                }
            }
            // 断线重连：从已录到的位置续传
            collectJobs += viewModelScope.launch {
                // A reconnect during an open session resumes raw capture where the recorder left
                // off, so frames are not restarted or duplicated.
                ble.connState.collect { st ->
                    if (st == ConnState.CONNECTED && _session.value.let { it != null && it.endedAt == null }) {
                        // resumeFrom() supplies the frame index to continue from, so a reconnect
                        // does not restart raw capture at 0.
                        ble.startRaw(rawRec.resumeFrom())
                    }
                }
            }
        }
    }

    // ——— 蓝牙操作 ———
    fun startScan() = source.startScan()
    fun stopScan() = source.stopScan()
    fun connect(d: DiscoveredDevice) = source.connect(d.address)
    fun disconnect() = source.disconnect()
    /**
     * The radius in millimetres is encoded by Protocol and sent as-is, with no range check here.
     */
    fun setRacketRadiusMm(mm: Int) { source.send(Protocol.cmdSetRacketRadius(mm)) }

    // ——— 会话操作 ———
    fun startSession() {
        // The id comes from local time to the second, so two sessions started within the same
        // second get the same id.
        val id = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis())
        // Cleared so that seqs seen in an earlier session do not drop strokes in this one.
        seenSeqs.clear()
        _session.value = Session(id, System.currentTimeMillis())
        _gapWarning.value = 0
        rawRec.start(id)            // 同时录原始数据
        _rawFrames.value = 0
        // The board is told to start, then a BLE source streams raw frames from frame 0.
        source.send(Protocol.cmdStart())
        (source as? SwingBleClient)?.startRaw(0)   // 会话从头录
    }

    fun stopSession() {
        // Stop commands are sent even when no session is open; the early return below only skips
        // the local close-out.
        source.send(Protocol.cmdStop())
        (source as? SwingBleClient)?.stopRaw()
        val cur = _session.value ?: return
        // The recorder returns the finished file or null; a non-empty file is uploaded even when
        // the session had no strokes.
        val raw = rawRec.stop()                  // 收口原始数据文件
        val ended = cur.copy(endedAt = System.currentTimeMillis())
        _session.value = ended
        // Ended sessions stay in _session after this, so the screen can still show the result.
        if (ended.strokes.isNotEmpty()) {        // 空会话不入库
            store.save(ended)
            refreshHistory()
            syncPending()                        // 先把结论上传
        }
        // 同场原始数据另行上传
        if (raw != null && raw.length() > 0) uploadRaw(ended.id, raw)
    }

    private fun uploadRaw(sessionId: String, file: File) = viewModelScope.launch {
        // The success value is divided by 1024 with integer division, e.g. 2500 gives 2.
        uploader.uploadRaw(sessionId, file)
            .onSuccess { _toast.emit("原始数据已上传 ${it / 1024} KB") }
            .onFailure { _toast.emit("原始数据上传失败: ${it.message}") }
    }

    private fun onStroke(e: StrokeEvent) {
        // Events that arrive when no session exists at all are ignored.
        val cur = _session.value ?: return
        // HashSet.add returns false for a seq already seen, which drops the repeat.
        if (!seenSeqs.add(e.seq)) return             // 去重
        // Every new seq counts toward maxSeq and receivedCount; only events whose cls passes
        // isStroke enter strokes, which are kept sorted by tMs.
        var next = cur.copy(
            maxSeq = maxOf(cur.maxSeq, e.seq),
            receivedCount = cur.receivedCount + 1,
        )
        if (e.cls.isStroke()) next = next.copy(strokes = (cur.strokes + e).sortedBy { it.tMs })
        _session.value = next
        _gapWarning.value = next.missingCount
    }

    /** 请求板子从第一个缺失的 seq 开始重发。 */
    fun requestMissing() {
        val cur = _session.value ?: return
        // maxSeq below 0 means nothing has arrived yet, so there is no range to scan.
        if (cur.maxSeq < 0) return
        // Example: seen {0,1,3} with maxSeq 3 requests 2; if every seq up to maxSeq was seen,
        // nothing is sent.
        val next = (0..cur.maxSeq).firstOrNull { it !in seenSeqs } ?: return
        source.send(Protocol.cmdResend(next))
    }

    fun refreshHistory() {
        _history.value = store.listAll()
        // Stats are derived from the freshly loaded history, so they always match it.
        _myStats.value = myStatsOf(_history.value)
    }

    // ——— 排行榜 ———
    fun setBoard(b: Board) { _board.value = b; loadRanks() }
    /**
     * Each switch reloads; an in-flight load for the old choice is discarded by the check inside
     * loadRanks.
     */
    fun setPeriod(p: Period) { _period.value = p; loadRanks() }
    fun loadRanks() {
        refreshHistory()                           // 顺便刷 my_stats
        // Cleared to null first so the screen shows loading, or nothing, until the new result
        // arrives.
        _leaderboard.value = null
        viewModelScope.launch {
            // Board and period are read when the coroutine runs, and myStats comes from the
            // refresh above. A load whose board or period was switched away meanwhile is dropped.
            val b = _board.value; val p = _period.value
            val lb = runCatching { ranks.load(b, p, _myStats.value) }.getOrNull()   // 失败 → null
            if (b == _board.value && p == _period.value) _leaderboard.value = lb
        }
    }

    fun deleteSession(id: String) {
        // Removes the session from local storage only; nothing here touches data that was already
        // uploaded.
        store.delete(id)
        refreshHistory()
    }

    override fun onCleared() {
        // Disconnecting the current source before the scope ends frees the link when the model is
        // discarded.
        source.disconnect()
        super.onCleared()
    }

    private companion object {
        /**
         * Sent with each session upload in syncPending.
         */
        const val APP_VERSION = "0.1"
    }
}
