/*
 * Renders the saved sessions as a scrolling list, or an empty-state message when there are none.
 * Each row shows the date, hit count, time, duration, a stroke-mix bar and a score. Taps on a row,
 * on the export label and on the delete label go out through the callbacks, so the screen keeps no
 * state of its own. A row's score is compared with an earlier session from the same list to decide
 * whether to highlight a gain.
 */
package com.melvitra.swing.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvitra.swing.model.Session
import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.sessionScore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * With the default hasRaw every export label is dimmed, and with the default onExport tapping it
 * does nothing.
 */
@Composable
fun HistoryScreen(sessions: List<Session>, onOpen: (Session) -> Unit, onDelete: (String) -> Unit, onExport: (Session) -> Unit = {}, hasRaw: (String) -> Boolean = { false }) {
    if (sessions.isEmpty()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 40.dp)) {
            Text("还没有记录", style = NumBig.copy(color = TextLow))
            Spacer(Modifier.height(10.dp))
            Text("去「训练」开一场，结束后会自动存在这里。", color = TextLow, fontSize = 12.sp)
        }
        // Returning here skips building the LazyColumn entirely.
        return
    }
    // Both formatters follow the device's default locale and time zone, so the same startedAt can
    // print differently on different devices.
    val fmt = SimpleDateFormat("MM.dd", Locale.getDefault())
    val fmtT = SimpleDateFormat("HH:mm", Locale.getDefault())
    LazyColumn(Modifier.padding(horizontal = 24.dp)) {
        item { Spacer(Modifier.height(16.dp)) }
        // Keying by id keeps item identity across deletions; LazyColumn requires these keys to be
        // unique.
        items(sessions, key = { it.id }) { s ->
            val prev = sessions.firstOrNull { it.startedAt < s.startedAt }
            // prev is the first session in list order with an earlier start, so it is the nearest
            // earlier one only when sessions is sorted newest first. gain stays false when there
            // is none, or when the scores tie.
            val score = sessionScore(s.strokes) ?: 0
            // A null score counts as 0 on both sides, so a scoreless session never shows a gain,
            // and the score shown for it is 0.
            val gain = prev != null && score > (sessionScore(prev.strokes) ?: 0)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { onOpen(s) })
                    .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This column takes all the leftover width, so the score stays pinned to the
                // right.
                Column(Modifier.weight(1f)) {
                    Text(
                        "${fmt.format(Date(s.startedAt))}  ${s.hits.size} 拍",
                        lineHeight = 16.sp, style = BodyZh.copy(color = TextHi, lineHeight = 15.sp, fontWeight = FontWeight.SemiBold)
                    )
                    // Duration is shown in seconds to one decimal, e.g. 12345 ms gives 12.3s; the
                    // default-locale format may use a comma as the separator.
                    Text(
                        "${fmtT.format(Date(s.startedAt))} · ${"%.1f".format(s.durationMs / 1000f)}s" +
                            (if (gain) " · 比上次得分高" else ""),
                        fontSize = 10.sp, color = if (gain) Good else TextLow
                    )
                    Spacer(Modifier.height(6.dp))
                    MiniDistribution(s)
                    Row {
                        // The export label only appears for sessions with hits. It is dimmed when
                        // no raw recording exists for the id; tapping it still calls onExport.
                        if (s.hits.isNotEmpty()) Text("导出原始数据", color = if (hasRaw(s.id)) Mid else TextLow, fontSize = 10.sp, style = BodyZh.copy(lineHeight = 14.sp), modifier = Modifier.clickable { onExport(s) }.padding(top = 4.dp, end = 16.dp))
                        Text("删除", color = TextLow, fontSize = 10.sp, style = BodyZh.copy(lineHeight = 14.sp), modifier = Modifier.clickable { onDelete(s.id) }.padding(top = 4.dp))
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text("$score", style = NumBig.copy(fontSize = 22.sp, color = gradeColor(score)))
            }
            HorizontalDivider(color = Line)
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

@Composable
private fun MiniDistribution(s: Session) {
    // Clamping to 1 keeps the division below safe for a session with no hits.
    val total = s.hits.size.coerceAtLeast(1)
    Row(Modifier.fillMaxWidth().height(3.dp), horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
        StrokeClass.STROKES.forEach { c ->
            val n = s.countOf(c)
            // Zero counts must be skipped because Compose rejects a weight that is not greater
            // than zero.
            if (n == 0) return@forEach
            // Weights are relative, so the segments always share the full row width minus the 1dp
            // gaps. For example, counts of 3 and 1 out of 4 hits give 0.75 and 0.25 of the width.
            Box(Modifier.weight(n.toFloat() / total).fillMaxSize().background(ClassColors[c.cid]))
        }
    }
}
