package com.melvitra.swing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos

import com.melvitra.swing.model.Session

/**
 * 动作回放：按顺序逐拍播放本场的挥拍动画，播完从头循环。
 * A stroke whose class has no clip is skipped.
 */
@Composable
fun PlaybackScreen(session: Session) {
    // Playable strokes, each keeping its index in session.strokes for the caption.
    val plays = session.strokes.withIndex().filter { CLIPS[it.value.cls] != null }
    if (plays.isEmpty()) {
        Text("这场没有可回放的击球", Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
            color = TextMid, fontSize = 13.sp)
        return
    }
    val current by rememberUpdatedState(plays)
    var step by remember(session.id) { mutableIntStateOf(0) }          // index into plays
    var t by remember(session.id) { mutableFloatStateOf(0f) }          // seconds into this stroke's clip
    var elapsed by remember(session.id) { mutableFloatStateOf(0f) }    // seconds since playback began
    var pose by remember(session.id) { mutableStateOf(READY) }
    var trail by remember(session.id) { mutableStateOf(emptyList<FloatArray>()) }  // newest first

    LaunchedEffect(session.id) {
        fun clipOf(i: Int) = CLIPS.getValue(current[i % current.size].value.cls)
        var last = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            val dt = (now - last) / 1_000_000_000f
            last = now
            elapsed += dt
            t += dt
            // Past the end of a clip: move on to the next stroke, back to the first after the last.
            while (t >= clipOf(step).duration) {
                t -= clipOf(step).duration
                step = (step + 1) % current.size
            }
            val clip = clipOf(step)
            trail = (listOf(pose) + trail).take(4)
            pose = interpPose(clip.keys, (t / clip.duration).coerceIn(0f, 1f))
        }
    }

    val (index, stroke) = plays[step % plays.size]
    val clip = CLIPS.getValue(stroke.cls)
    val frac = (t / clip.duration).coerceIn(0f, 1f)
    // The strike is the key nearest 0.6 of the clip; impact rises just before it and fades after.
    val strike = clip.keys.minBy { abs(it.first - 0.6f) }.first
    val d = frac - strike
    val impact = if (d < 0f) (1f + d / 0.04f).coerceAtLeast(0f) else (1f - d / 0.25f).coerceAtLeast(0f)
    // A face turned away from flat foreshortens the racket head.
    val faceK = abs(cos(Math.toRadians(stroke.faceDeg.toDouble()))).toFloat().coerceIn(0.12f, 1f)
    val accent = ClassColors[stroke.cls.cid]

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(320f / 232f)) {
            drawCourtAndFigure(pose, accent, elapsed, trail, faceK, impact)
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "第 ${index + 1} 拍 · ${stroke.cls.zh} · %.0f km/h".format(stroke.speedKmh),
            color = TextHi, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
    }
}
