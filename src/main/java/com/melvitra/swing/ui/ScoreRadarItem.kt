/*
 * Draws two radar charts over the same StrokeClass.STROKES axes: the average score for each class,
 * then the shot count for each class. Scores go onto a 0–1 scale by dividing by 100. Counts are
 * scaled against the largest count, so the busiest class reaches the rim. The score chart's colour
 * comes from gradeColor of the mean over the scored classes.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvitra.swing.model.Session
import com.melvitra.swing.model.StrokeClass

/** 动作评分（这条动作好不好）+ 出拍数量（拍下去的总量）。 */
@Composable
fun ClassRadars(
    perClass: Map<StrokeClass, Int>,
    session: Session,
) {
    Cap("动作评分")
    Spacer(Modifier.height(8.dp))
    Text(
        "八类动作各自的平均分。哪个角凹进去，哪类就是短板。",
        color = T3, fontSize = 11.sp, lineHeight = 16.sp,
    )
    // The mean covers only the classes present in perClass and truncates toward zero, so 80 and 75
    // give 77. An empty map gives 0.
    val avgAll = if (perClass.values.isEmpty()) 0 else perClass.values.average().toInt()
    val avgLabels = StrokeClass.STROKES.map { it.zh }
    // Scores divided by 100 set the radar scale, so 75 plots at 0.75. A class with no score
    // plots at 0, and avgTexts labels it "—".
    val avgVals = StrokeClass.STROKES.map { (perClass[it] ?: 0) / 100f }
    // The labels show the raw integer score, while avgVals carries the scaled fraction.
    val avgTexts = StrokeClass.STROKES.map { (perClass[it]?.toString()) ?: "—" }
    RadarChart(labels = avgLabels, values = avgVals, display = avgTexts, color = gradeColor(avgAll))
    Spacer(Modifier.height(30.dp))

    Cap("出拍数量")
    Spacer(Modifier.height(8.dp))
    Text(
        "这场各打了多少拍。形状偏向哪边，说明球路偏好在哪边。",
        color = T3, fontSize = 11.sp, lineHeight = 16.sp,
    )
    // 以最大计数归一化，至少为 1 以免除零
    val mx = (session.counts.values.maxOrNull() ?: 1).coerceAtLeast(1)
    // Counts of 10 and 40 give 0.25 and 1.0, and a class missing from counts plots at 0. If every
    // count is 0, mx becomes 1, so every value is 0.
    val vals = StrokeClass.STROKES.map { (session.counts[it] ?: 0).toFloat() / mx }
    val countTexts = StrokeClass.STROKES.map { (session.counts[it] ?: 0).toString() }
    // Reusing avgLabels keeps both radars' axes in the same order.
    RadarChart(labels = avgLabels, values = vals, display = countTexts, color = Volt)
    Spacer(Modifier.height(36.dp))
}
