/*
 * Renders the live training screen from a connection state, an optional session and a packet-gap
 * count. LiveScreen works out whether a session is still recording and which stroke is the latest.
 * When it has neither, it hands off to EmptyLive and stops. Otherwise it builds one scrolling
 * column: a status row with elapsed time, the latest stroke's class, grade, speed and angles,
 * session totals, the class distribution, and then the action buttons. Every user action leaves
 * through the callbacks, and the screen keeps no state of its own beyond the scroll position.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvitra.swing.model.ConnState
import com.melvitra.swing.model.Session
import com.melvitra.swing.model.scoreOf

@Composable
fun LiveScreen(
    connState: ConnState,
    session: Session?,
    gapCount: Int,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onRequestMissing: () -> Unit,
    onOpenReport: () -> Unit,
) {
    // The explicit session != null is required, because session?.endedAt == null alone is also
    // true when there is no session at all.
    val recording = session?.endedAt == null && session != null
    val strokes = session?.strokes
    val latest = strokes?.lastOrNull()
    // This is false only when nothing is recording and no stroke exists. That covers a missing
    // session, and also an ended session whose stroke list is empty, which falls back to the empty
    // prompt.
    val hasContent = recording || latest != null

    if (!hasContent) {
        // The early return keeps the readout column from being emitted on top of the empty prompt.
        EmptyLive(connState, onStart)
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
    ) {
        // housekeeping row
        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (recording) {
                PulsingDot(Signal)
                Spacer(Modifier.width(8.dp))
                Cap("采集中", color = Signal)
            } else {
                Cap(if (connState == ConnState.CONNECTED) "已就绪" else "未连接")
            }
            // The weighted spacer takes up the free width, which pushes the timer to the right
            // edge.
            Spacer(Modifier.weight(1f))
            session?.let {
                // Integer division truncates to whole seconds, and the clamp keeps a negative
                // duration at 0:00. For example, 125400 ms becomes 125 s, which shows as "2:05".
                val sec = (it.durationMs / 1000).coerceAtLeast(0)
                Text(
                    "%d:%02d".format(sec / 60, sec % 60),
                    color = TextMid, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        Hairline()

        Spacer(Modifier.height(26.dp))

        // ── Hero ──────────────────────────────────────────────────────────
        Cap("最近一拍")
        Spacer(Modifier.height(12.dp))

        // hasContent was true, so a null latest here means recording has started but no stroke has
        // arrived yet.
        if (latest == null) {
            // Waiting for the first stroke. State it plainly.
            Text("正在等第一拍", style = NumBig.copy(color = TextHi))
            Spacer(Modifier.height(10.dp))
            Text("挥拍后 1~2 秒出现在这里 —— 板上要等峰值裁决完才发结果。",
                color = TextMid, fontSize = 12.sp,
            )
            Spacer(Modifier.height(26.dp))
        } else {
            // Class + score grade, bottom-aligned, class dominant
            Row(verticalAlignment = Alignment.Bottom) {
                Text(latest.cls.zh, style = NumBig.copy(color = TextHi), maxLines = 1,
                    softWrap = false,
                )
                Spacer(Modifier.weight(1f))
                // scoreOf may return null, and in that case the row shows the class alone with no
                // grade chip.
                scoreOf(latest)?.let { GradeChip(it.grade, it.total) }
            }

            Spacer(Modifier.height(14.dp))

            // Speed, number + small unit
            Row(verticalAlignment = Alignment.Bottom) {
                // "%.0f" rounds to whole km/h, so 87.6 shows as "88". The unit beside it is raised
                // by its bottom padding.
                BigNumber("%.0f".format(latest.speedKmh), Display, Signal)
                Spacer(Modifier.width(8.dp))
                Text("km/h", color = TextLow, fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 22.dp),
                )
            }
            Spacer(Modifier.height(4.dp))
            SpeedScale(speedKmh = latest.speedKmh)

            Spacer(Modifier.height(18.dp))
            Hairline()
            // Angles: hairline rows, no box
            MetricLine("拍面倾角", "%+.0f".format(latest.faceDeg), "°")
            Hairline()
            MetricLine("拍杆仰角", "%+.0f".format(latest.shaftDeg), "°")
            Hairline()
            // This warning line appears only for strokes whose angleTrustworthy flag is false.
            if (!latest.angleTrustworthy) {
                Spacer(Modifier.height(10.dp))
                Text("陀螺触顶，这一拍角度会被低估", color = Warn, fontSize = 11.sp)
            }
            Spacer(Modifier.height(28.dp))
        }

        // A non-null latest came from session.strokes, so session is also non-null throughout this
        // block.
        if (latest != null) {
            // ── Session readout ──────────────────────────────────────────────
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                StatTile("最快", "%.0f".format(session?.maxSpeed ?: 0f), "km/h", TextHi, Modifier.weight(1f))
                StatTile("平均", "%.0f".format(session?.avgSpeed ?: 0f), "km/h", TextHi, Modifier.weight(1f))
                // A positive gap count switches the number to the warning color.
                StatTile("丢包", "$gapCount", "拍",
                    if (gapCount > 0) Warn else TextLow,
                    Modifier.weight(1f),
                )
            }
            // The request link appears only when there are gaps. clickable comes before padding,
            // so the padded area is tappable too.
            if (gapCount > 0) {
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier.clickable(onClick = onRequestMissing).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("向板子请求补发 →", color = Signal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(30.dp))

            // ── Classes ──────────────────────────────────────────────────────
            Cap("出拍分布")
            Spacer(Modifier.height(4.dp))
            Hairline()
            ClassRanking(session?.counts ?: emptyMap())

            Spacer(Modifier.height(30.dp))
        }

        // ── Action (stop takes the signal color) ───────────────────────────
        if (recording) {
            ActionButton("结束训练", onStop, Modifier.fillMaxWidth(), signal = true)
        } else {
            ActionButton("开始训练", onStart, Modifier.fillMaxWidth(),
                primed = connState == ConnState.CONNECTED,
            )
        }
        // The report button appears only for an ended session that has at least one stroke. The
        // preceding ?. check smart-casts session to non-null for the isNotEmpty call.
        if (session?.endedAt != null && session.strokes.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            ActionButton("查看本次报告", onOpenReport, Modifier.fillMaxWidth(), secondary = true)
        }

        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Shows a connection-dependent prompt and the start button when there is nothing to read out.
 * Spacer weights of 1 and 1.25 above and below place the content slightly above the vertical
 * center.
 */
@Composable
private fun EmptyLive(connState: ConnState, onStart: () -> Unit) {
    val connected = connState == ConnState.CONNECTED
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        Spacer(Modifier.weight(1f))
        Cap(if (connected) "已就绪" else "未连接")
        Spacer(Modifier.height(14.dp))
        Text(
            if (connected) "准备好了" else "先连上球拍",
            style = NumBig.copy(color = TextHi),
        )
        Spacer(Modifier.height(14.dp))
        Text(
            if (connected) "点开始训练，每一拍的动作、球速和角度都会实时出现在这里。"
            else "去「设备」页连上球拍。",
            color = TextMid, fontSize = 13.sp, lineHeight = 21.sp,
        )
        Spacer(Modifier.height(30.dp))
        ActionButton("开始训练", onStart, Modifier.fillMaxWidth(), primed = connected)
        Spacer(Modifier.weight(1.25f))
    }
}
