/*
 * Shared, stateless Compose widgets for the app's screens: buttons, number tiles and readouts,
 * ranked bar rows, a breathing dot, a racket-pose drawing, filter pills and report rows. Each one
 * takes plain values and callbacks and draws with theme colors and fonts defined elsewhere, such
 * as Volt, Signal, Line and TextHi. The bar rows all use the same pattern: a Line-colored track
 * Box holding a child whose fillMaxWidth fraction is the value. StrokeRow is built from Index,
 * ClassBadge and GradeChip. FilterRow is built from FilterPill.
 */
package com.melvitra.swing.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeEvent
import com.melvitra.swing.model.scoreOf

// ───── 按钮 ─────

/**
 * Full-width button. Filled with the accent by default (primary / signal); secondary is outlined.
 * primed = false dims it but keeps it clickable.
 */
@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    secondary: Boolean = false,
    signal: Boolean = false,
    primed: Boolean = true,
) {
    // One shape drives the background or border and the clip, so the ripple follows the same 2dp
    // corners.
    val shape = RoundedCornerShape(2.dp)
    // Outlined only when secondary is set and neither primary nor signal is set, so secondary
    // together with signal gives the signal fill.
    val outlined = secondary && !primary && !signal
    // Order matters: the unprimed look wins over every other flag. Primary and the default both
    // fall through to the Volt fill.
    val look = when {
        !primed -> Modifier.background(Lift, shape)
        outlined -> Modifier.border(1.dp, Line, shape)
        signal -> Modifier.background(Signal, shape)
        else -> Modifier.background(Volt, shape)
    }
    // The caller's modifier comes first, then the look, then the clip, so the clickable ripple
    // stays inside the shape.
    Box(
        modifier.fillMaxWidth().height(52.dp).then(look).clip(shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Filled backgrounds take Base text, the outlined button takes TextHi and the dimmed
        // button takes T3.
        Text(
            text,
            color = when { !primed -> T3; outlined -> TextHi; else -> Base },
            fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = NotoSC, letterSpacing = 1.sp,
        )
    }
}

// ───── 数字 ─────

/** 小标签 + 大数字 + 单位 */
@Composable
fun StatTile(label: String, value: String, unit: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier) {
        Cap(label)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // One line with no wrapping, so a long value overflows instead of breaking onto a
            // second line.
            Text(value, style = NumMid.copy(color = color), maxLines = 1, softWrap = false)
            // An empty unit drops the spacer too, so the value carries no trailing 4dp gap.
            if (unit.isNotEmpty()) {
                Spacer(Modifier.width(4.dp))
                // The row aligns bottoms, and this 5dp lifts the small unit toward the larger
                // number's baseline.
                Text(unit, color = TextLow, fontSize = 11.sp, modifier = Modifier.padding(bottom = 5.dp))
            }
        }
    }
}

/**
 * The color is merged into the given style, so the style's own color is ignored.
 */
@Composable
fun BigNumber(text: String, style: TextStyle, color: Color) =
    Text(text, style = style.copy(color = color), maxLines = 1, softWrap = false)

/** 两位行序号：3 → "03" */
@Composable
fun Index(n: Int, modifier: Modifier = Modifier, color: Color = TextLow) =
    Text("%02d".format(n), modifier, color = color, fontSize = 12.sp,
        fontFamily = Barlow, fontWeight = FontWeight.SemiBold)

/** 读数行：左标签，右数值 + 单位 */
@Composable
fun MetricLine(label: String, value: String, unit: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextMid, fontSize = 13.sp)
        // The weighted spacer pushes the value and unit to the right edge.
        Spacer(Modifier.weight(1f))
        Text(value, color = TextHi, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(2.dp))
        Text(unit, color = TextLow, fontSize = 12.sp)
    }
}

/** 速度刻度条：固定 0..200 km/h */
@Composable
fun SpeedScale(speedKmh: Float) {
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(3.dp).background(Line)) {
            // The fill fraction is speed/200, clamped. For example, 150 km/h fills 0.75, and 250
            // or a negative speed fill fully or not at all.
            Box(Modifier.fillMaxWidth((speedKmh / 200f).coerceIn(0f, 1f)).height(3.dp).background(Signal))
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth()) {
            Text("0", Modifier.align(Alignment.CenterStart), color = TextLow, fontSize = 10.sp)
            Text("100", Modifier.align(Alignment.Center), color = TextLow, fontSize = 10.sp)
            Text("200 km/h", Modifier.align(Alignment.CenterEnd), color = TextLow, fontSize = 10.sp)
        }
    }
}

// ───── 分布 / 得分行 ─────

/** 出拍分布：按次数排序的各类细条，0 次的类不列 */
@Composable
fun ClassRanking(counts: Map<StrokeClass, Int>) {
    // Zero and negative counts are dropped. sortedByDescending is stable, so ties keep the map's
    // iteration order.
    val rows = counts.entries.filter { it.value > 0 }.sortedByDescending { it.value }
    if (rows.isEmpty()) {
        Text("还没有击球", color = TextLow, fontSize = 12.sp, modifier = Modifier.padding(vertical = 14.dp))
    } else {
        // The top row sets the full-length bar and the others scale to it: counts 8 and 2 give
        // fractions 1.0 and 0.25. The filter guarantees max > 0.
        val max = rows.first().value
        Column(Modifier.fillMaxWidth()) {
            rows.forEachIndexed { i, (cls, n) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(cls.zh, color = TextHi, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.width(76.dp), maxLines = 1)
                    Box(Modifier.weight(1f).height(2.dp).background(Line)) {
                        Box(Modifier.fillMaxWidth(n.toFloat() / max).height(2.dp).background(ClassColors[cls.cid]))
                    }
                    Spacer(Modifier.width(14.dp))
                    Text("$n", color = TextHi, fontWeight = FontWeight.Black, fontSize = 17.sp,
                        modifier = Modifier.width(30.dp), textAlign = TextAlign.End)
                }
                // Hairlines go between rows only, never after the last one.
                if (i < rows.size - 1) Hairline()
            }
        }
    }
}

/** 子维度得分行；accent 时用 Signal 高亮 */
@Composable
fun ScoreLine(label: String, value: Int, accent: Boolean = false, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextHi, fontSize = 14.sp,
            fontWeight = if (accent) FontWeight.Black else FontWeight.Medium,
            modifier = Modifier.width(76.dp), maxLines = 1)
        Box(Modifier.weight(1f).height(2.dp).background(Line)) {
            // The value is read as a percentage and clamped, so 73 fills 0.73 and anything over
            // 100 fills fully.
            Box(Modifier.fillMaxWidth((value / 100f).coerceIn(0f, 1f)).height(2.dp)
                .background(if (accent) Signal else TextMid))
        }
        Spacer(Modifier.width(14.dp))
        Text("$value", color = if (accent) Signal else TextHi, fontWeight = FontWeight.Black,
            fontSize = 17.sp, modifier = Modifier.width(30.dp), textAlign = TextAlign.End)
    }
}

/** 采集中的呼吸点 */
@Composable
fun PulsingDot(color: Color) {
    val pulse = rememberInfiniteTransition(label = "pulse")
    // Alpha goes from 1 to 0.25 in 800 ms and back again, with no end.
    val a by pulse.animateFloat(1f, 0.25f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "alpha")
    Box(Modifier.size(8.dp).alpha(a).background(color, CircleShape))
}

/** 类别色块 + 类名 */
@Composable
fun ClassBadge(cls: StrokeClass, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The swatch is indexed by cls.cid in ClassColors, the same lookup ClassRanking uses for
        // its bars.
        Box(Modifier.size(10.dp).background(ClassColors[cls.cid]))
        Spacer(Modifier.width(10.dp))
        Text(cls.zh, color = TextHi, fontSize = 16.sp, fontWeight = FontWeight.Black, fontFamily = NotoSC, maxLines = 1)
    }
}

// ───── 球拍姿态 ─────

/**
 * Side view of the racket at contact. The horizon runs through the grip; the shaft leaves it at
 * shaftDeg (0 right, 90 up). The [color] line from the head is the face direction: perpendicular
 * to the shaft, turned up by faceDeg, so a larger faceDeg is a more open face.
 */
@Composable
fun RacketPose(shaftDeg: Float, faceDeg: Float, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The grip sits at the canvas center, and every length below is a fraction of the canvas
        // height.
        val grip = Offset(size.width / 2f, size.height / 2f)
        val unit = size.height
        fun dir(deg: Float): Offset {
            val r = Math.toRadians(deg.toDouble())
            // Canvas y grows downward, so the sine term is subtracted.
            return Offset(cos(r).toFloat(), -sin(r).toFloat())
        }
        drawLine(Line, Offset(0f, grip.y), Offset(size.width, grip.y), strokeWidth = 1.dp.toPx())

        // The shaft is 0.2 of the height long. With shaftDeg 90 the tip lies straight above the
        // grip.
        val tip = grip + dir(shaftDeg) * (unit * 0.2f)
        drawLine(TextMid, grip, tip, strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
        drawCircle(TextMid, 3.dp.toPx(), grip)

        val headLen = unit * 0.26f
        val headW = unit * 0.14f
        // The head center is half a head length beyond the tip, so the oval starts where the shaft
        // ends.
        val head = tip + dir(shaftDeg) * (headLen / 2f)
        // The oval is laid out along +x and then turned about its center. Canvas rotation is
        // clockwise on screen, hence -shaftDeg.
        rotate(-shaftDeg, head) {
            drawOval(TextHi, Offset(head.x - headLen / 2f, head.y - headW / 2f), Size(headLen, headW),
                style = Stroke(2.dp.toPx()))
        }
        // The direction is shaftDeg - 90 + faceDeg. With shaftDeg 90 and faceDeg 0 this is 0°,
        // pointing right. With faceDeg 30 it is 30° above horizontal.
        drawLine(color, head, head + dir(shaftDeg - 90f + faceDeg) * (unit * 0.16f),
            strokeWidth = 2.5.dp.toPx(), cap = StrokeCap.Round)
    }
}

// ───── 筛选 ─────

@Composable
fun FilterPill(text: String, selected: Boolean, onClick: () -> Unit) {
    // A 50 percent corner gives fully rounded pill ends.
    val shape = RoundedCornerShape(50)
    val look = if (selected) Modifier.background(Volt, shape) else Modifier.border(1.dp, Line, shape)
    // The padding comes after clickable, so the touch area includes it.
    Box(look.clip(shape).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp)) {
        Text(text, color = if (selected) Base else TextMid, fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

/** 全部 + 各类的筛选药丸，数字是传入列表里的拍数 */
@Composable
fun FilterRow(strokes: List<StrokeEvent>, filter: StrokeClass?, onFilter: (StrokeClass?) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The null filter stands for all strokes, and its count is the size of the list passed in.
        FilterPill("全部 ${strokes.size}", filter == null, onClick = { onFilter(null) })
        // Pills follow StrokeClass.STROKES, so a class not in that list gets no pill. A listed
        // class with zero strokes still shows, with 0.
        StrokeClass.STROKES.forEach { c ->
            FilterPill("${c.zh} ${strokes.count { it.cls == c }}", filter == c, onClick = { onFilter(c) })
        }
    }
}

/** 报告里的一拍：序号 · 类别 · 速度 · 评分 */
@Composable
fun StrokeRow(stroke: StrokeEvent, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // seq is zero-based, so seq 0 shows as 01.
            Index(stroke.seq + 1, Modifier.width(30.dp))
            ClassBadge(stroke.cls, Modifier.weight(1f))
            Text("%.0f km/h".format(stroke.speedKmh), color = TextMid, fontSize = 13.sp,
                fontFamily = Barlow, fontWeight = FontWeight.SemiBold)
            // The spacer and chip appear only when scoreOf returns a score.
            scoreOf(stroke)?.let {
                Spacer(Modifier.width(12.dp))
                GradeChip(it.grade, it.total)
            }
        }
        Hairline()
    }
}

/** 报告列表的收尾留白 */
@Composable
fun IntervalCard() = Spacer(Modifier.height(40.dp))

// ───── 排行榜 ─────

@Composable
fun NoRankNotice() {
    Column(Modifier.fillMaxWidth().padding(vertical = 28.dp)) {
        Hairline()
        Spacer(Modifier.height(28.dp))
        Text("排行榜还没加载出来", color = TextHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("稍等片刻；一直没有就检查网络，切换一下榜单重试。", color = TextLow, fontSize = 12.sp)
    }
}

/** 各榜计分方式，同 model/Ranking.kt */
@Composable
fun RankScreenFooter() {
    Column(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 36.dp)) {
        Cap("计分方式")
        Spacer(Modifier.height(8.dp))
        // The rules are fixed text here; nothing in this widget reads them from the ranking code.
        Text(
            "动作评分：可评分挥拍的均分，有效击球满 50 拍才上榜\n击球速度：最高击球速度\n打球时长：累计时长",
            color = TextLow, fontSize = 11.sp, lineHeight = 18.sp,
        )
    }
}
