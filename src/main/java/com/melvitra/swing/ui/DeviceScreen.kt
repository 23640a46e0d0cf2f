package com.melvitra.swing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvitra.swing.model.ConnState
import com.melvitra.swing.model.DeviceStatus
import com.melvitra.swing.model.DiscoveredDevice

/**
 * Device screen showing the link state.
 * 未连接 →  扫描 CTA + 找到的设备列表（每台一个连接按钮）；
 * 扫描中 →  停止扫描 + 已发现的设备；已连接 → 状态 / 电量 / 存储 / 版本 / 断开.
 */
@Composable
fun DeviceScreen(
    connState: ConnState,
    devices: List<DiscoveredDevice>,
    status: DeviceStatus,
    onScan: () -> Unit,
    onStopScan: () -> Unit,
    onConnect: (DiscoveredDevice) -> Unit,
    onDisconnect: () -> Unit,
    pendingCount: Int = 0, // sessions waiting to upload
    syncing: Boolean = false,
    accountName: String? = null, // when null → "未登录" (device-only mode)
    onAccount: () -> Unit = {},
) {
    // The whole screen scrolls as one column with 24dp side padding; the connection block chosen
    // below is followed by the account and sync sections, which show in every connection state.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        Spacer(Modifier.height(20.dp))
        Cap("设备状态")
        Spacer(Modifier.height(14.dp))

        // Only one of three layouts is shown per composition: CONNECTED gets the full status
        // readout, CONNECTING only a heading, and every other ConnState falls into the scan and
        // device-list branch.
        when (connState) {
            ConnState.CONNECTED -> {
                // maxLines = 1 with softWrap = false keeps the oversized state label on a single
                // line instead of wrapping it.
                Text(status.state.zh, style = NumHuge.copy(color = Good), maxLines = 1, softWrap = false)
                Spacer(Modifier.height(30.dp))
                // Both readings are clamped before use, so an out-of-range value cannot overfill
                // the gauges or slip past the color thresholds; a batteryPct of 130 displays as
                // 100.
                val bat = status.batteryPct.coerceIn(0, 100)
                val store = status.flashUsedPct.coerceIn(0f, 100f)
                // Thresholds use strict less-than: 19 is Poor, 20 through 49 are Mid, and 50 and
                // up are Good.
                val batColor = when {
                    bat < 20 -> Poor
                    bat < 50 -> Mid
                    else -> Good
                }
                // Storage is graded the other way round, with high usage flagged: 90.5 is Poor and
                // 71 is Mid, while exactly 90 or 70 fall into the lower band.
                val storeColor = when {
                    store > 90 -> Poor
                    store > 70 -> Mid
                    else -> TextHi
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The battery column takes all leftover width through weight(1f), which pushes
                    // the storage ring to the right edge of the row.
                    Column(Modifier.weight(1f)) {
                        Cap("电量")
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The clamped 0..100 integer becomes the 0..1 fraction the gauge
                            // expects, so 37 becomes 0.37.
                            BatteryGauge(bat / 100f, batColor)
                            Spacer(Modifier.width(12.dp))
                            // Bottom alignment plus the 7dp bottom padding on the percent sign
                            // sets the small "%" against the lower part of the large number.
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text("$bat", style = NumBig.copy(color = batColor))
                                Text(
                                    "%",
                                    fontSize = 13.sp,
                                    color = TextLow,
                                    fontFamily = Barlow,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.padding(start = 3.dp, bottom = 7.dp),
                                )
                            }
                        }
                    }
                    // Centering keeps the caption over the middle of the 64dp ring.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Cap("存储占用")
                        Spacer(Modifier.height(12.dp))
                        // The ring receives a 0..1 fraction, while its label is the clamped
                        // percentage with no decimals, so 42.6 fills 0.426 of the ring and reads
                        // "43".
                        RingGauge(store / 100f, storeColor, "%.0f".format(store))
                    }
                }
                Spacer(Modifier.height(30.dp))
                Hairline()
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Cap("版本号")
                    Spacer(Modifier.width(12.dp))
                    Text(
                        status.fwVersion,
                        fontSize = 14.sp,
                        color = TextMid,
                        fontFamily = Barlow,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(26.dp))
                // The disconnect action is offered only in the CONNECTED branch.
                ActionButton("断开连接", onDisconnect, Modifier.fillMaxWidth(), secondary = true)
            }

            ConnState.CONNECTING -> {
                // No buttons appear while connecting, so the user cannot start a scan or pick
                // another device until connState changes.
                Text("连接中", style = NumHuge.copy(color = TextMid), maxLines = 1, softWrap = false)
                Spacer(Modifier.height(26.dp))
            }

            else -> {
                // DISCONNECTED or SCANNING
                val scanning = connState == ConnState.SCANNING
                // The heading text and its color both follow the scanning flag; the two idle
                // states differ only in these, the button, and the empty-list hint.
                Text(
                    if (scanning) "搜索中" else "未连接",
                    style = NumHuge.copy(color = if (scanning) TextHi else TextLow),
                    maxLines = 1,
                    softWrap = false,
                )
                Spacer(Modifier.height(10.dp))
                Text("拿起球拍，连上开始", fontSize = 13.sp, color = TextMid)
                Spacer(Modifier.height(26.dp))
                // This button only starts or stops a scan by calling onScan or onStopScan;
                // connecting is possible only through a device row.
                if (scanning) {
                    ActionButton("停止搜索", onStopScan, Modifier.fillMaxWidth(), secondary = true)
                } else {
                    // Scan first, then pick a device from the list below to connect.
                    ActionButton("搜索球拍", onScan, Modifier.fillMaxWidth())
                }

                Spacer(Modifier.height(34.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Cap("找到的设备")
                    Spacer(Modifier.weight(1f))
                    // The count is zero-padded to two digits, so 3 devices show "03"; %02d only
                    // sets a minimum width, so 120 still shows as "120".
                    Text("%02d".format(devices.size), fontSize = 12.sp, color = TextMid)
                }
                Spacer(Modifier.height(8.dp))
                Hairline()
                // The empty-list hint depends on the scanning flag, so an idle screen with no
                // results tells the user to switch the racket on and bring it closer.
                if (devices.isEmpty()) {
                    Text(
                        if (scanning) "正在搜索附近的球拍…" else "还没搜到。确认球拍已开机，并靠近手机。",
                        fontSize = 12.sp,
                        color = TextLow,
                        modifier = Modifier.padding(vertical = 18.dp),
                    )
                } else {
                    // Rows keep the order of the devices list, and the zero-based idx is shifted
                    // so the first device is labelled 1. The whole row is clickable and passes its
                    // own device to onConnect, so a tap anywhere on it starts the connection, not
                    // just a tap on the label.
                    devices.forEachIndexed { idx, d ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onConnect(d) }
                                .padding(vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Index(idx + 1, Modifier.width(30.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    d.name,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Black,
                                    color = TextHi,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    d.address,
                                    fontSize = 10.sp,
                                    color = TextLow,
                                )
                            }
                            // The raw RSSI value is turned into one to four filled bars by
                            // SignalBars.
                            SignalBars(d.rssi)
                            Spacer(Modifier.width(12.dp))
                            Text(
                                "连接",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = Signal,
                            )
                        }
                        // A hairline follows every row, the last one included, so the list always
                        // ends with a rule.
                        Hairline()
                    }
                }
            }
        }

        // ACCOUNT — sign in / register is optional (device-only works
        // without it). "已登录 / 未登录" status + a link to manage it.
        Spacer(Modifier.height(26.dp))
        Hairline()
        Spacer(Modifier.height(20.dp))
        Cap("账号")
        Spacer(Modifier.height(12.dp))
        // A tap anywhere on the account row calls onAccount whether or not someone is signed in;
        // only the labels tell the two cases apart.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onAccount() }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Whether accountName is null drives the name text, its color, the link label and the
            // note below it.
            Text(
                if (accountName != null) accountName else "未登录",
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                color = if (accountName != null) TextHi else TextLow,
            )
            Spacer(Modifier.weight(1f))
            Text(
                if (accountName != null) "管理 →" else "登录 / 注册 →",
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = Volt,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The note tells the user where training data is kept, and it switches with the sign-in
        // state.
        Text(
            if (accountName != null) "训练数据会记在这个账号名下，换手机也能找回。"
            else "不登录也能用，数据只挂在这台设备上。",
            fontSize = 11.sp,
            color = TextLow,
        )

        // DATA SYNC — upload state and pending session count.
        Spacer(Modifier.height(26.dp))
        Hairline()
        Spacer(Modifier.height(20.dp))
        Cap("数据同步")
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Syncing takes priority over the pending count, so "同步中…" shows even while sessions
            // are still queued; with 3 pending and no sync running, the label reads "待上传 3 场".
            val status = when {
                syncing -> "同步中…"
                pendingCount > 0 -> "待上传 $pendingCount 场"
                else -> "全部已上传"
            }
            Text(
                status,
                fontSize = 12.sp,
                color = if (pendingCount > 0) Mid else TextMid,
            )
        }
        Spacer(Modifier.height(30.dp))
    }
}

/** Four signal bars filled according to the RSSI level. */
@Composable
private fun SignalBars(rssi: Int) {
    // Thresholds are checked from strongest down with strict greater-than: -50 gives 4 bars, -55
    // gives 3, -75 gives 2, and anything at or below -80 still lights 1 bar, so a listed device
    // never shows zero.
    val level = when {
        rssi > -55 -> 4
        rssi > -68 -> 3
        rssi > -80 -> 2
        else -> 1
    }
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        for (i in 1..4) {
            // Heights step by 3dp from 7dp for bar 1 up to 16dp for bar 4, and bottom alignment in
            // the row makes them rise like a staircase.
            val h = (4 + i * 3).dp
            // Bars up to the computed level are painted Signal and the rest Rule, so level 2 fills
            // the two shortest bars.
            Box(
                Modifier
                    .width(3.dp)
                    .height(h)
                    .background(if (i <= level) Signal else Rule)
            )
        }
    }
}

/** Battery outline with a nub and a level-colored fill. */
@Composable
private fun BatteryGauge(frac: Float, color: Color, modifier: Modifier = Modifier) {
    // The canvas is fixed at 52 by 24dp, and its width is split into the body, a 2dp gap and a 3dp
    // nub on the right.
    Canvas(modifier.size(52.dp, 24.dp)) {
        val nubW = 3.dp.toPx()
        val nubGap = 2.dp.toPx()
        // In dp terms the body is 52 − 3 − 2 = 47dp wide.
        val bodyW = size.width - nubW - nubGap
        // The outline is offset by half the stroke width because a stroke is centered on its path;
        // without the offset, half the line would be clipped at the canvas edge.
        val sw = 1.5.dp.toPx()
        // body outline
        drawRoundRect(
            color = Line,
            topLeft = Offset(sw / 2, sw / 2),
            size = androidx.compose.ui.geometry.Size(bodyW - sw, size.height - sw),
            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
            style = Stroke(width = sw),
        )
        // nub
        drawRoundRect(
            color = Line,
            topLeft = Offset(bodyW + nubGap, size.height * 0.32f),
            size = androidx.compose.ui.geometry.Size(nubW, size.height * 0.36f),
            cornerRadius = CornerRadius(1.5.dp.toPx(), 1.5.dp.toPx()),
        )
        // fill
        val inset = 3.5.dp.toPx()
        // The fill spans the body width minus 3.5dp on each side: a 47dp body gives 40dp at full
        // charge, and a frac of 0.5 draws 20dp.
        val coreFull = bodyW - inset * 2
        val coreW = coreFull * frac.coerceIn(0f, 1f)
        // The fill is skipped when it would be under half a pixel wide, so an empty battery shows
        // only the outline and no sliver.
        if (coreW > 0.5f) {
            drawRoundRect(
                color = color,
                topLeft = Offset(inset, inset),
                size = androidx.compose.ui.geometry.Size(coreW, size.height - inset * 2),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
        }
    }
}

/** Ring gauge with the value in the center. */
@Composable
private fun RingGauge(frac: Float, color: Color, text: String, modifier: Modifier = Modifier) {
    // The Box stacks the ring canvas and the centered value text in the same 64dp square.
    Box(modifier.size(64.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(64.dp)) {
            val stroke = 5.dp.toPx()
            val inset = stroke / 2
            // The arc bounds shrink by one stroke width in total, with half on each side, so the
            // 5dp ring sits fully inside the canvas. The full-circle track is drawn first and the
            // value arc over it, both starting at -90 degrees (twelve o'clock) and sweeping
            // clockwise, so a frac of 0.25 covers a quarter of the ring.
            val arcSize = androidx.compose.ui.geometry.Size(size.width - stroke, size.height - stroke)
            // track
            drawArc(
                color = Line, startAngle = -90f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(inset, inset), size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // value
            drawArc(
                color = color, startAngle = -90f, sweepAngle = 360f * frac.coerceIn(0f, 1f),
                useCenter = false, topLeft = Offset(inset, inset), size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // Top alignment with 3dp of top padding raises the small percent sign beside the value,
        // like a superscript.
        Row(verticalAlignment = Alignment.Top) {
            Text(text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Cond, color = TextHi)
            Text(
                "%",
                fontSize = 9.sp,
                color = TextLow,
                fontFamily = Barlow,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 1.dp, top = 3.dp),
            )
        }
    }
}
