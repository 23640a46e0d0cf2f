/*
 * Draws a session report's score block: a caption, the total with its grade and a hits-and-minutes
 * caption, then one ScoreLine per breakdown entry with hairlines between, and a closing note. The
 * StrokeScore is built only to read its grade.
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
import com.melvitra.swing.model.StrokeScore

@Composable
fun ScoreHeader(
  total: Int,
  session: Session,
  breakdown: List<Pair<String, Int>>,
) {
    Spacer(Modifier.height(10.dp))

    // —— 本场评分 ——
    Cap("本场评分")
    Spacer(Modifier.height(10.dp))
    // 等级按基准口径（isBenchmark）由总分算出
    val displayScore = StrokeScore(total, 0, 0, 0, 0, true)
    val grade = displayScore.grade
    val hitCount = session.hits.size
    // Whole minutes, rounded half up: 90000 ms gives 1.5, which shows as 2.
    val minutes = String.format("%.0f", session.durationMs / 60000f)
    ScoreHeadline(
      score = total,
      grade = grade,
      caption = "$hitCount 拍 · $minutes 分钟",
    )
    Spacer(Modifier.height(24.dp))

    // 拆解条——强调最高分项
    Hairline()
    Spacer(Modifier.height(6.dp))
    // On ties the first highest entry wins, and an empty list gives null, so nothing is accented.
    val maxValue = breakdown.maxByOrNull { it.second }?.first
    breakdown.forEachIndexed { idx, (name, value) ->
      ScoreLine(
        label = name,
        value = value,
        accent = name == maxValue,
      )
      // Hairlines go only between rows, so three entries get two.
      if (idx < breakdown.size - 1) Hairline()
    }
    Spacer(Modifier.height(10.dp))
    Hairline()
    Spacer(Modifier.height(10.dp))
    Text(
      text = "评分基准取自两位教练的实测动作，样本 167 拍。适合看自己的趋势，不是绝对技术评判。",
      color = TextLow,
      fontSize = 11.sp,
      lineHeight = 16.sp,
    )
    Spacer(Modifier.height(28.dp))
}
