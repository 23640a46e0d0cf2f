/*
 * Hosts the app's Compose UI and routes between a login-only screen and the main tabbed app, based
 * on whether the view model holds an account. App owns a single SnackbarHostState and the only
 * collector of the view model's toast flow, and passes that state to whichever screen is active.
 * MainApp turns the view model's state flows into Compose state and keeps four pieces of local
 * navigation state: tab index, report session, playback session and the auth flag. Those pick the
 * title, the content, the back behaviour and whether the bottom bar shows, always in the order
 * playback, auth, report, tab. MainActivity only enables edge-to-edge and installs the theme and
 * App.
 */
package com.melvitra.swing

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melvitra.swing.data.RawExporter
import com.melvitra.swing.model.ConnState
import com.melvitra.swing.model.Session
import com.melvitra.swing.ui.AuthScreen
import com.melvitra.swing.ui.DeviceScreen
import com.melvitra.swing.ui.HistoryScreen
import com.melvitra.swing.ui.LiveScreen
import com.melvitra.swing.ui.PlaybackScreen
import com.melvitra.swing.ui.RankScreen
import com.melvitra.swing.ui.ReportScreen
import com.melvitra.swing.ui.SwingTheme
import com.melvitra.swing.ui.Base
import com.melvitra.swing.ui.Good
import com.melvitra.swing.ui.Line
import com.melvitra.swing.ui.NotoSC
import com.melvitra.swing.ui.T1
import com.melvitra.swing.ui.T2
import com.melvitra.swing.ui.T3
import com.melvitra.swing.ui.Volt
import com.melvitra.swing.ui.Eyebrow
import com.melvitra.swing.ui.TextHi
import com.melvitra.swing.vm.AppViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Only the label is stored; a tab's position in TABS is the index MainApp switches on (0 device, 1
 * training, 2 ranks, otherwise history).
 */
private data class Tab(val label: String)
private val TABS = listOf(Tab("设备"), Tab("训练"), Tab("排行"), Tab("历史"))

/**
 * From Android 12 (API 31, S) BLE scanning and connecting need the BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT runtime permissions, while earlier versions need fine location to scan, so the
 * array handed to the permission launcher depends on SDK_INT.
 */
private fun blePermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * App owns the snackbar state, so it outlives the switch between the login and main screens.
 */
@Composable
fun App(vm: AppViewModel = viewModel()) {
    val account by vm.account.collectAsState()
    // 未登录 → 登录关（无底栏）；登录成功后进入主程序
    val snack = remember { SnackbarHostState() }
    // One collector for both screens, so a toast emitted as the account changes (登录成功, 已退出登录)
    // is still shown after the other screen takes over.
    LaunchedEffect(Unit) { vm.toast.collect { snack.showSnackbar(it) } }
    /**
     * When the account flips between null and non-null, the whole subtree is swapped, so LoginGate
     * or MainApp loses its remembered local state.
     */
    if (account == null) LoginGate(vm, snack) else MainApp(vm, snack)
}

/**
 * Passes a null account, so AuthScreen works as sign-in only; logout and close are no-ops because
 * there is no other screen to return to. Leaving this screen needs no callback: once verifyCode
 * makes vm.account non-null, App recomposes into MainApp.
 */
@Composable
private fun LoginGate(vm: AppViewModel, snack: SnackbarHostState) {
    val authBusy by vm.authBusy.collectAsState()
    val codeSent by vm.codeSent.collectAsState()
    Box(Modifier.fillMaxSize().background(Base)) {
        // The column scrolls, so content taller than the screen stays reachable. The SnackbarHost
        // is a sibling in the outer Box, so it stays pinned instead of scrolling away.
        Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(64.dp))
            Column(Modifier.padding(horizontal = 24.dp)) {
                Text("挥拍教练", color = T1, fontSize = 40.sp, fontWeight = FontWeight.Black,
                    fontFamily = NotoSC, letterSpacing = (-1).sp)
                Spacer(Modifier.height(10.dp))
                Text("每一拍都记下来", color = T2, fontSize = 13.sp, fontFamily = NotoSC)
            }
            Spacer(Modifier.height(44.dp))
            AuthScreen(null, authBusy, codeSent,
                onRequestCode = { vm.requestCode(it) },
                onVerify = { e, c, n -> vm.verifyCode(e, c, n) },
                onLogout = {}, onClose = {})
        }
        // Only 24dp of bottom padding is needed here, because this screen has no bottom bar.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 24.dp, end = 24.dp, bottom = 24.dp))
    }
}

/**
 * Main screen. Every flow the sub-screens need is collected here and passed down as plain values
 * plus callbacks into the view model, so the child screens hold no view-model reference.
 */
@Composable
private fun MainApp(vm: AppViewModel, snack: SnackbarHostState) {
    val connState by vm.connState.collectAsState()
    val devices by vm.devices.collectAsState()
    val status by vm.status.collectAsState()
    val session by vm.session.collectAsState()
    val history by vm.history.collectAsState()
    val gap by vm.gapWarning.collectAsState()
    val board by vm.board.collectAsState()
    val period by vm.period.collectAsState()
    val leaderboard by vm.leaderboard.collectAsState()
    val myStats by vm.myStats.collectAsState()
    val pending by vm.pendingCount.collectAsState()
    val syncing by vm.syncing.collectAsState()
    val account by vm.account.collectAsState()
    val authBusy by vm.authBusy.collectAsState()
    val codeSent by vm.codeSent.collectAsState()

    // Held with plain remember, so this and the three sub-page values below go back to their
    // initial values if the activity is recreated.
    var tab by remember { mutableIntStateOf(0) }
    var report by remember { mutableStateOf<Session?>(null) }   // 正在查看报告的会话
    var playback by remember { mutableStateOf<Session?>(null) } // 动作回放的会话
    var showAuth by remember { mutableStateOf(false) }          // 登录/我的账号页
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // A scan starts only when every requested permission is granted. An empty result map counts as
    // a denial and shows the Bluetooth-permission snackbar instead.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted -> if (granted.isNotEmpty() && granted.values.all { it }) vm.startScan()
        else scope.launch { snack.showSnackbar("需要蓝牙权限才能连接设备") } }

    // 报告的会话若正是当前训练中的会话，则显示其实时状态
    val reportSession = report?.let { r -> if (session?.id == r.id) session else r }
    // True while any sub-page is open. It turns on the back handler and the arrow, and hides the
    // bottom bar.
    val showsSub = reportSession != null || playback != null || showAuth

    // 二级页（报告 / 回放 / 登录）统一拦截系统返回键 → 回上一层
    BackHandler(showsSub) { when { playback != null -> playback = null; showAuth -> showAuth = false; else -> report = null } }

    Box(Modifier.fillMaxSize().background(Base)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // 顶栏：日期 · 连接灯
            val today = remember { SimpleDateFormat("MM.dd  EEEE", Locale.CHINA).format(Date()) }
            Column(Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (showsSub) {
                        // Same closing order as the BackHandler above.
                        Text("←", color = TextHi, fontSize = 20.sp, fontWeight = FontWeight.Black,
                            modifier = Modifier.clickable { when { playback != null -> playback = null; showAuth -> showAuth = false; else -> report = null } }.padding(end = 14.dp))
                    }
                    Text(today, style = Eyebrow.copy(color = T3, fontFamily = NotoSC))
                    Spacer(Modifier.weight(1f))
                    // The dot is Good only in ConnState.CONNECTED; every other state draws it in
                    // Line.
                    Box(Modifier.size(6.dp).background(if (connState == ConnState.CONNECTED) Good else Line))
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    when {
                        playback != null -> "动作回放"
                        showAuth -> if (account != null) "我的账号" else "登录"
                        reportSession != null -> "训练报告"
                        else -> when (tab) { 0 -> "我的球拍"; 1 -> "训练"; 2 -> "社区排行"; else -> "训练记录" }
                    },
                    color = T1, fontSize = 32.sp, fontWeight = FontWeight.Black, fontFamily = NotoSC,
                    letterSpacing = (-1).sp,
                )
            }

            // weight(1f) gives the content whatever height is left between the header and the
            // bottom bar.
            Box(Modifier.weight(1f)) {
                // Only the first matching branch is shown, so an open sub-page hides the tab
                // content. The history export asks RawExporter for a share intent: null shows the
                // no-raw-data snackbar, otherwise a system chooser is started.
                when {
                    // playback is a delegated local var and cannot be smart-cast, hence the !!.
                    // The branch condition has just checked that it is non-null.
                    playback != null -> PlaybackScreen(playback!!)
                    showAuth -> AuthScreen(account, authBusy, codeSent,
                        onRequestCode = { vm.requestCode(it) },
                        onVerify = { e, c, n -> vm.verifyCode(e, c, n) },
                        onLogout = { vm.logout() },
                        onClose = { showAuth = false })
                    // Uses reportSession, so playback gets the live copy when the report is for
                    // the session now being recorded.
                    reportSession != null -> ReportScreen(reportSession, onPlayback = { playback = reportSession })
                    // Scanning is not started directly: onScan only asks for permissions, and the
                    // launcher callback calls vm.startScan.
                    tab == 0 -> DeviceScreen(connState, devices, status,
                        onScan = { permLauncher.launch(blePermissions()) },
                        onStopScan = { vm.stopScan() },
                        onConnect = { vm.connect(it) },
                        onDisconnect = { vm.disconnect() },
                        pendingCount = pending, syncing = syncing,
                        accountName = account?.nickname, onAccount = { showAuth = true },
                    )
                    // onOpenReport stores the session at click time. While its id still matches
                    // vm.session, reportSession keeps replacing it with the latest value.
                    tab == 1 -> LiveScreen(connState, session, gap,
                        onStart = { vm.startSession() }, onStop = { vm.stopSession() },
                        onRequestMissing = { vm.requestMissing() }, onOpenReport = { report = session },
                    )
                    tab == 2 -> RankScreen(board, period, leaderboard, myStats,
                        onBoard = { vm.setBoard(it) }, onPeriod = { vm.setPeriod(it) })
                    else -> HistoryScreen(history, onOpen = { report = it },
                        onDelete = { vm.deleteSession(it) },
                        onExport = { s ->
                            val intent = RawExporter.shareIntent(ctx, s)
                            if (intent == null) scope.launch { snack.showSnackbar("没有可导出的原始数据") }
                            else ctx.startActivity(Intent.createChooser(intent, "导出原始数据"))
                        },
                        hasRaw = { id -> RawExporter.hasRaw(ctx, id) })
                }
            }

            // 底栏（报告/回放/登录时隐藏）
            if (!showsSub) {
                // One-pixel divider above the bottom bar.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
                Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 12.dp, end = 12.dp),
                    verticalAlignment = Alignment.Top) {
                    TABS.forEachIndexed { i, t ->
                        val sel = tab == i
                        // Only the rank (2) and history (3) tabs trigger a reload when tapped. The
                        // two ifs are separate statements, and at most one can match.
                        Column(Modifier.weight(1f).clickable { tab = i
                            if (i == 2) vm.loadRanks(); if (i == 3) vm.refreshHistory() },
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            // The unselected indicator is transparent rather than absent, so every
                            // tab column keeps the same layout height.
                            Box(Modifier.width(22.dp).height(2.dp).background(if (sel) Volt else Color.Transparent))
                            Spacer(Modifier.height(12.dp))
                            Text(t.label, color = if (sel) T1 else T3, fontSize = 12.sp,
                                fontWeight = if (sel) FontWeight.Black else FontWeight.Normal,
                                fontFamily = NotoSC, letterSpacing = 1.sp)
                            Spacer(Modifier.height(14.dp))
                        }
                    }
                }
            }
        }
        // 80dp bottom padding keeps snackbars clear of the bottom bar. The same offset is used
        // when the bar is hidden.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 24.dp, bottom = 80.dp, end = 24.dp))
    }
}

/**
 * Entry point.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Content draws behind the system bars, which is why the composables apply
        // statusBarsPadding and navigationBarsPadding themselves.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // App's default viewModel() argument gives it an AppViewModel scoped to this activity.
        setContent { SwingTheme { App() } }
    }
}
