/*
 * Renders a session report as one lazily built list: score header, playback entry, per-class
 * radars, an optional class comparison, shot distribution, a class filter, one row per stroke,
 * then an interval card. Tapping a row stores that stroke in local state, which opens a dialog
 * with its speed, racket pose, angles, confidence and per-stroke score; closing the dialog clears
 * that state. Aggregate scores are cached per session id and stroke count, while the filtered list
 * is rebuilt on each recomposition.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.melvitra.swing.model.Session
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import com.melvitra.swing.model.classScores
import com.melvitra.swing.model.scoreOf
import com.melvitra.swing.model.sessionBreakdown
import com.melvitra.swing.model.sessionScore

@Composable
fun ReportScreen(session: Session, onPlayback: () -> Unit) {
    // A null filter means every class is shown; the filter row's callback replaces it.
    var filter by remember { mutableStateOf<StrokeClass?>(null) }
    var detail by remember { mutableStateOf<StrokeEvent?>(null) }
    // Not remembered, so it follows the current filter value on each recomposition.
    val shown = session.strokes.filter { filter == null || it.cls == filter }
    // Keyed on session id and stroke count, so the cached result is recomputed when the session
    // changes or strokes are added or removed.
    val total = remember(session.id, session.strokes.size) { sessionScore(session.strokes) }
    val breakdown = remember(session.id, session.strokes.size) { sessionBreakdown(session.strokes) }
    val perClass = remember(session.id, session.strokes.size) { classScores(session.strokes) }

    LazyColumn(Modifier.padding(horizontal = 24.dp)) {
        // The score header is left out when sessionScore gives null.
        if (total != null) item { ScoreHeader(total, session, breakdown) }
        item { PlaybackHeader(onPlayback, session) }
        item { ClassRadars(perClass, session) }
        // A comparison is only built when at least two class entries exist.
        if (perClass.size >= 2) item { ClassComparison(perClass) }
        item { ShotDistribution(session) }

        item { FilterRow(shown, filter) { filter = it } }

        // Rows are keyed by seq, so seq must be unique among the shown strokes because LazyColumn
        // rejects duplicate keys.
        items(shown, key = { it.seq }) { stroke ->
            StrokeRow(stroke, onClick = { detail = stroke })
        }
        item { IntervalCard() }
    }

    // The dialog exists only while a stroke is selected, and dismissing it resets the selection to
    // null.
    detail?.let { d -> StrokeDetailDialog(d) { detail = null } }
}

@Composable
private fun StrokeDetailDialog(e: StrokeEvent, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose) {
        // Padding comes after background, so the ink fill reaches the dialog edges while content
        // stays inset; the scroll lets tall content fit.
        Column(Modifier.fillMaxWidth().background(Ink).verticalScroll(rememberScrollState()).padding(24.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                ClassBadge(e.cls, Modifier.weight(1f))
                // seq is shown one-based, and tMs is turned into seconds, so 12345 ms reads as
                // 12.3s.
                Text("第 ${e.seq + 1} 拍 · %.1fs".format(e.tMs / 1000f), color = TextLow, fontSize = 11.sp)
            }
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                BigNumber("%.0f".format(e.speedKmh), NumHuge, TextHi)
                Spacer(Modifier.width(6.dp))
                Text("km/h", Modifier.padding(bottom = 14.dp), color = TextLow, fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            SpeedScale(e.speedKmh)

            Spacer(Modifier.height(20.dp))
            RacketPose(
                shaftDeg = e.shaftDeg,
                faceDeg = e.faceDeg,
                Signal,
                Modifier.fillMaxWidth().height(120.dp),
            )
            Text(
                "击球瞬间球拍姿态（侧视）。荧光短线是拍面朝向，越上翻拍面越开。",
                color = TextLow,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(18.dp))
            Hairline()
            // The plus flag always prints a sign, so 5.4 shows as +5 and -3.6 as -4.
            MetricLine("拍面倾角", "%+.0f".format(e.faceDeg), "°")
            Hairline()
            MetricLine("拍杆仰角", "%+.0f".format(e.shaftDeg), "°")
            Hairline()
            // conf is scaled by 100 with no decimals, so 0.873 shows as 87.
            MetricLine("识别置信", "%.0f".format(e.conf * 100), "%")
            Hairline()
            // The score block is only drawn when scoreOf returns a score for this stroke.
            scoreOf(e)?.let { s ->
                Spacer(Modifier.height(20.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Cap("本拍评分")
                    Spacer(Modifier.weight(1f))
                    ScoreHeadline(s.total, s.grade, compact = true)
                }
                Spacer(Modifier.height(14.dp))
                ScoreBreakdown(s)
            }
            if (e.accSaturated) {
                Spacer(Modifier.height(10.dp))
                Text("击球加速度已超量程，无法测力", color = TextLow, fontSize = 11.sp)
            }
            Spacer(Modifier.height(24.dp))
            ActionButton("关闭", onClick = onClose, Modifier.fillMaxWidth())
        }
    }
}
