/*
 * Compose widgets that render stroke scores: a large animated headline number with a letter-grade
 * stamp, a small grade chip, per-dimension score lines and a ranked list of per-class scores.
 * gradeColor is shared by the headline and the chip, so one grade letter gets the same color in
 * both. ScoreBreakdown and ClassScoreList each pick one leading entry, the highest dimension or
 * the top class, and accent only that one. ScoreRing and SubScoreBar take no part in the layout
 * themselves; they forward to ScoreHeadline and ScoreLine.
 */
package com.melvitra.swing.ui

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvitra.swing.model.StrokeClass
import com.melvitra.swing.model.StrokeScore

/**
 * Matching is exact and case-sensitive: "S" and "A" give Good, while a lowercase "a" or any
 * unlisted letter falls through to Poor.
 */
fun gradeColor(grade: String) = when (grade) {
    "S", "A" -> Good
    "B", "C" -> Mid
    else -> Poor
}

/** 主评分 — 大数字 + 等级印章
 *  加 caption 可铺陈底部说明；compact=true 时缩小尺寸。 */
@Composable
fun ScoreHeadline(
    score: Int, grade: String, modifier: Modifier = Modifier,
    caption: String? = null, compact: Boolean = false,
) {
    // On first composition the value starts at score itself. A later change, say from 60 to 85,
    // counts through the integers over 900 ms, so the text can briefly show numbers that were
    // never real scores.
    val animated by animateIntAsState(score, tween(900), label = "score")
    val gc = gradeColor(grade)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                animated.toString(),
                style = (if (compact) NumBig else Display).copy(color = TextHi),
                maxLines = 1,
                softWrap = false,
            )
            Spacer(Modifier.width(if (compact) 8.dp else 14.dp))
            Column(Modifier.padding(top = if (compact) 4.dp else 18.dp)) {
                Box(
                    Modifier
                        .border(1.5.dp, gc, RoundedCornerShape(2.dp))
                        .padding(horizontal = if (compact) 6.dp else 10.dp,
                                 vertical   = if (compact) 1.dp else 3.dp)
                ) {
                    Text(
                        grade,
                        color = gc,
                        fontWeight = FontWeight.Black,
                        fontSize = (if (compact) 13 else 20).sp,
                    )
                }
                // Compact mode drops the "/100" suffix entirely rather than shrinking it.
                if (!compact) {
                    Spacer(Modifier.height(6.dp))
                    Text("/100", color = TextLow, fontSize = 12.sp)
                }
            }
        }
        // A null caption adds no spacer either, so the headline takes no extra height.
        if (caption != null) {
            Spacer(Modifier.height(6.dp))
            Text(caption, color = TextMid, fontSize = 12.sp)
        }
    }
}

/** 紧凑徽章 — 等级字母 + 数字 */
@Composable
fun GradeChip(grade: String, score: Int, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.Bottom) {
        Text(grade, color = gradeColor(grade), fontWeight = FontWeight.Black,
             fontSize = 14.sp, letterSpacing = 0.5.sp)
        Spacer(Modifier.width(4.dp))
        Text(score.toString(), color = TextMid, fontSize = 12.sp,
             modifier = Modifier.padding(bottom = 1.dp))
    }
}

/** 子维度得分行；color 为 signal 时高亮 */
@Composable
fun SubScoreBar(
    label: String, value: Int, color: Color = TextHi,
    modifier: Modifier = Modifier,
) {
    // The color is used only to test for equality with Signal. Any other color, including TextHi,
    // renders the same non-accented line, so the passed color never reaches the text.
    val isSignal = (color == Signal)
    ScoreLine(label, value, accent = isSignal, modifier = modifier)
}

// ───── 完整评分明细 ─────

@Composable
fun ScoreBreakdown(s: StrokeScore, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // This list exists only to find the leading dimension. When anglesUsed is false, face and
        // contact are left out, so they can never be highlighted. Identity and power are always
        // present, so the list is never empty.
        val filled = listOfNotNull(
            "动作规范" to s.identity,
            if (s.anglesUsed) "拍面控制" to s.face else null,
            if (s.anglesUsed) "击球点" to s.contact else null,
            "力量"     to s.power
        )
        // maxByOrNull keeps the first of equal maxima. With identity 80, face 70, contact 75 and
        // power 80, "动作规范" wins the tie. Accents are chosen by comparing these label strings, so
        // each label must stay identical to the one passed to its ScoreLine below.
        val topDim = filled.maxByOrNull { it.second }?.first
        ScoreLine("动作规范", s.identity, accent = (topDim == "动作规范"))
        Hairline()
        if (s.anglesUsed) {
            ScoreLine("拍面控制", s.face, accent = (topDim == "拍面控制"))
            Hairline()
            ScoreLine("击球点", s.contact, accent = (topDim == "击球点"))
            Hairline()
        }
        ScoreLine("力量", s.power, accent = (topDim == "力量"))
        // This note replaces the two rows that were skipped above, so the output still shows why
        // they are absent.
        if (!s.anglesUsed) {
            Spacer(Modifier.height(8.dp))
            Text("陀螺触顶，角度不可信，拍面与击球点未计入",
                 color = Warn, fontSize = 11.sp)
        }
    }
}

// ───── 各类得分细分 ─────

@Composable
fun ClassScoreList(
    scores: Map<StrokeClass, Int>,
    modifier: Modifier = Modifier
) {
    // The sort is stable, so classes with equal scores keep the map's iteration order. Whichever
    // of them comes first becomes the winner.
    val sorted = scores.entries.sortedByDescending { it.value }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        sorted.forEachIndexed { i, (c, v) ->
            val isWinner = i == 0
            Row(
                Modifier.fillMaxWidth().padding(vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Ranks are one-based, so the first row shows 1.
                Index(i + 1, Modifier.width(26.dp),
                      color = if (isWinner) Signal else TextLow)
                Text(
                    c.zh,
                    color = TextHi,
                    fontWeight = if (isWinner) FontWeight.Black else FontWeight.Medium,
                    fontSize = 14.sp,
                    modifier = Modifier.width(76.dp),
                    maxLines = 1,
                )
                // 杆件式的细长条
                Box(Modifier.weight(1f).height(2.dp).background(Rule)) {
                    // The bar fill is the score over 100, clamped: 73 gives 0.73 of the width, 120
                    // fills it, and -5 leaves it empty. Every class after the first needs an entry
                    // in ClassColors, or the lookup throws.
                    Box(
                        Modifier.fillMaxWidth((v / 100f).coerceIn(0f, 1f))
                            .height(2.dp)
                            .background(
                                if (isWinner) Signal
                                else ClassColors[c.cid]
                            )
                    )
                }
                Spacer(Modifier.width(14.dp))
                Text(
                    v.toString(),
                    color = if (isWinner) Signal else TextHi,
                    fontWeight = FontWeight.Black,
                    fontSize = 17.sp,
                    letterSpacing = (-0.5).sp,
                    modifier = Modifier.width(30.dp),
                    textAlign = TextAlign.End,
                )
            }
            // Separators go only between rows, so there is none after the last row.
            if (i < sorted.size - 1) Hairline()
        }
        // 底部：最强 / 待提升对比
        if (sorted.size >= 2) {
            // Shown only for two or more classes. "待提升" is the lowest-scoring entry, so with tied
            // scores the strength and the weakness can share a value. An empty map renders nothing
            // at all.
            Spacer(Modifier.height(14.dp))
            Row {
                Cap("强项")
                Spacer(Modifier.width(8.dp))
                // The first entry holds the highest score after the descending sort.
                Text(sorted.first().key.zh, color = Signal,
                     fontWeight = FontWeight.Bold, fontSize = 12.sp)
                Spacer(Modifier.width(20.dp))
                Cap("待提升")
                Spacer(Modifier.width(8.dp))
                Text(sorted.last().key.zh, color = TextHi, fontSize = 12.sp)
            }
        }
    }
}

/** 兼容：ScoreRing 转调 ScoreHeadline，thickness 与 label 不再使用 */
@Composable
fun ScoreRing(score: Int, grade: String, modifier: Modifier = Modifier,
              thickness: Dp = 14.dp, label: String = "本场评分") {
    // Only score, grade and modifier are passed on, so the caption stays null, compact stays
    // false, and the thickness and label arguments have no effect.
    ScoreHeadline(score, grade, modifier)
}
