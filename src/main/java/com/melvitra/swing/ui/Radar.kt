/*
 * Draws a square radar chart on a Compose Canvas: concentric polygon rings and axis spokes as a
 * grid, then a translucent filled and stroked data polygon, dots at vertices with positive values,
 * and a name plus value label at each axis end. Every point comes from pt, which maps an axis
 * index and a radius fraction to canvas coordinates. Text is measured first with a remembered
 * TextMeasurer so its width and height can place each label block.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.ui.text.drawText

/**
 * 全面能力雷达图。
 * labels=项名，values=归一 0..1（定环边），display=标签真实数值，color=数据多边形及顶点颜色。
 * 命名/数值用 Canvas drawText 绘制，颜色从 t 令牌读。
 */
@Composable
fun RadarChart(
    labels: List<String>,
    values: List<Float>,
    display: List<String>,
    color: Color,
    modifier: Modifier = Modifier,
    rings: Int = 4,             // 环数
    labelSp: Int = 10,          // 项名字号
    valueSp: Int = 15,          // 数值字号
    radiusFactor: Float = 0.60f, // 雷达半径占画布半边的比例
    labelOut: Float = 1.26f,     // 标签定位半径（相对雷达半径的倍数）
) {
    val tm = rememberTextMeasurer()
    // aspectRatio(1) 方形画布
    Box(modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(1f)) {
            val n = labels.size
            // A polygon needs at least three axes, so fewer labels draw nothing; shorter values or
            // display lists read as 0 or empty text for the missing axes.
            if (n < 3) return@Canvas
            val cx = size.width / 2f; val cy = size.height / 2f
            // For a 400px canvas and radiusFactor 0.6, r = 200 × 0.6 = 120px.
            val r = (minOf(size.width, size.height) / 2f) * radiusFactor
            // 间距环
            for (t in 1..rings) {
                // f runs from 1/rings to 1, so with rings = 4 the rings sit at 0.25, 0.5, 0.75 and
                // 1.0 of r.
                val f = t / rings.toFloat()
                val ring = Path().apply {
                    for (i in 0 until n) { val p = pt(n, cx, r, cy, i, f); if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
                    close()
                }
                drawPath(ring, Line, style = Stroke(1.dp.toPx()))
            }
            // 方向线
            for (i in 0 until n) drawLine(Line, Offset(cx, cy), pt(n, cx, r, cy, i, 1f), 1.dp.toPx())
            // 数据多边形
            val data = Path().apply {
                for (i in 0 until n) {
                    val v = (values.getOrNull(i) ?: 0f).coerceIn(0f, 1f)
                    // A zero value is drawn at 0.02 rather than the exact center, so the shape
                    // keeps a small visible spoke there; the dot loop below skips such axes.
                    val p = pt(n, cx, r, cy, i, if (v <= 0f) 0.02f else v)
                    if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
                }
                close()
            }
            // The fill goes down first at 18% alpha so the full-colour stroke stays on top.
            drawPath(data, color.copy(alpha = 0.18f))
            drawPath(data, color, style = Stroke(2.dp.toPx()))
            // 顶点小圆点
            for (i in 0 until n) {
                val v = (values.getOrNull(i) ?: 0f).coerceIn(0f, 1f)
                if (v > 0f) {
                    drawCircle(color, 3.dp.toPx(), pt(n, cx, r, cy, i, v))
                }
            }
            // 每轴：名称 + 真实数值（Compose 文本，从 t 令牌读）
            for (i in 0 until n) {
                // Labels are anchored beyond the outer ring; with labelOut 1.26 and r = 120 the
                // anchor is 151px from the center.
                val a = pt(n, cx, r, cy, i, labelOut)
                val nameL = tm.measure(labels[i], TextStyle(color = T2, fontSize = labelSp.sp, fontWeight = FontWeight.Medium, fontFamily = NotoSC))
                val valL = tm.measure(display.getOrNull(i) ?: "", TextStyle(color = T1, fontSize = valueSp.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Cond))
                // 横向：按所在侧对齐
                val nx = when {
                    a.x < cx - r * 0.25f -> a.x - nameL.size.width      // 左侧：右对齐
                    a.x > cx + r * 0.25f -> a.x                         // 右侧：左对齐
                    else -> a.x - nameL.size.width / 2f                // 上下两轴：居中
                }
                val vx = when {
                    a.x < cx - r * 0.25f -> a.x - valL.size.width
                    a.x > cx + r * 0.25f -> a.x
                    else -> a.x - valL.size.width / 2f
                }
                // Name and value are stacked as one block vertically centered on the anchor.
                val top = a.y - (nameL.size.height + valL.size.height) / 2f
                drawText(nameL, topLeft = Offset(nx, top))
                drawText(valL, topLeft = Offset(vx, top + nameL.size.height))
            }
        }
    }
}

// 第 i 轴上按半径比例 frac 的点，从正上方起顺时针
private fun pt(n: Int, cx: Float, r: Float, cy: Float, i: Int, frac: Float): Offset {
    // Starting at -π/2 points straight up, and since screen y grows downward, increasing angle
    // moves clockwise; for n = 4, i = 1 gives 0 rad, the right-hand axis.
    val ang = -Math.PI / 2.0 + i * 2 * Math.PI / n
    return Offset((r * frac * cos(ang)).toFloat() + cx, (r * frac * sin(ang)).toFloat() + cy)
}
