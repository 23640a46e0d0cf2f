/*
 * Scores detected strokes against per-class coach references and rolls them up into session
 * summaries. scoreOf turns one event into identity, face, contact and power parts.
 * consistencyScore measures speed and face spread within classes that have at least three trusted
 * strokes. sessionScore, classScores and sessionBreakdown all build on these two, so changing
 * either one shifts every summary.
 */
package com.melvitra.swing.model

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

// ==========================================================================
// 教练参考模板：每类挥拍的参考读数。
// shaft=击球点独立打法轴, face=拍面独立打法轴(度); tol 为容差; speed 为参考速度。
// ==========================================================================
val COACH_REF: Map<StrokeClass, Ref> = mapOf(
    StrokeClass.CLEAR to Ref(46f, 21f, 42f, 20f, 110f, true),
    StrokeClass.DROP to Ref(75f, 15f, 0f, 15f, 54f, false),
    StrokeClass.SMASH to Ref(61f, 20f, 11f, 17f, 115f, true),
    StrokeClass.NET to Ref(-11f, 25f, 32f, 36f, 11f, false),
    StrokeClass.LIFT to Ref(-19f, 15f, 49f, 12f, 64f, false),
    StrokeClass.DRIVE to Ref(63f, 24f, 10f, 18f, 60f, true),
    StrokeClass.BH_CLEAR to Ref(32f, 15f, 24f, 41f, 101f, true),
    StrokeClass.BH_TRANS to Ref(53f, 26f, -3f, 21f, 67f, false),
)

/** 0..100：在容差内高分，出容差就指数衰减（不硬卡 0） */
private fun closeness(delta: Float, tol: Float): Int {
    // Tolerance is floored at 1 so tiny or zero values cannot blow up z; a delta equal to tol
    // gives z=1 and 100*exp(-0.5), about 60.
    val z = delta / tol.coerceAtLeast(1f)
    return (100f * exp(-0.5f * z * z)).toInt().coerceIn(0, 100)
}

/** 单拍对照教练得分；非挥拍返回 null */
fun scoreOf(e: StrokeEvent): StrokeScore? {
    if (!e.cls.isStroke()) return null
    val r = COACH_REF[e.cls] ?: return null
    // Confidence 0.5 maps to 0 and 1.0 to 100, and anything at or below 0.5 clamps to 0; e.g. conf
    // 0.8 gives 60.
    val identity = ((e.conf - 0.5f) / 0.5f * 100f).toInt().coerceIn(0, 100)
    // Capped classes score speed as a fraction of the reference (CLEAR at 55 km/h gives 50). Other
    // classes use closeness with a tolerance of 45% of the reference speed, so hitting too fast
    // also loses points.
    val power = if (r.power) (min(1f, e.speedKmh / r.speed) * 100f).toInt().coerceIn(0, 100)
    else closeness(abs(e.speedKmh - r.speed), r.speed * 0.45f)

    // Without trusted angles, face and contact are reported as 0 and the total splits evenly
    // between identity and power.
    if (!e.angleTrustworthy) {   // 角度不可信 → 只按识别+力量
        val total = (identity * 0.5f + power * 0.5f).toInt()
        return StrokeScore(total, identity, 0, 0, power, anglesUsed = false)
    }
    // 击球点/拍面用各自打法的独立轴打分
    val face    = closeness(abs(e.faceDeg  - r.face),  r.faceTol)
    val contact = closeness(abs(e.shaftDeg - r.shaft), r.shaftTol)
    // The weights sum to 1.0; e.g. identity 60, face 80, contact 70, power 50 gives
    // 15+24+17.5+10=66.5, truncated to 66.
    val total = (identity * 0.25f + face * 0.3f + contact * 0.25f + power * 0.2f).toInt().coerceIn(0, 100)
    return StrokeScore(total, identity, face, contact, power, anglesUsed = true)
}

/** 动作稳定性（0..100）：同类拍的速度CV + 拍面离散。同类<3拍返回null */
fun consistencyScore(strokes: List<StrokeEvent>): Int? {
    // Only strokes with trustworthy angles count here, because face spread is part of the measure.
    val hits = strokes.filter { it.cls.isStroke() && it.angleTrustworthy }
    if (hits.size < 3) return null
    val perClass = hits.groupBy { it.cls }.mapNotNull { (_, g) ->
        if (g.size < 3) return@mapNotNull null
        val sp = g.map { it.speedKmh }; val fa = g.map { it.faceDeg }
        // The mean is floored at 1 so the CV division stays finite; the spread is a population
        // standard deviation.
        val spMean = sp.average().toFloat().coerceAtLeast(1f)
        val spCv = (sqrt(sp.map { (it - spMean).pow(2) }.average()).toFloat()) / spMean
        val faMean = fa.average().toFloat()
        val faSd = sqrt(fa.map { (it - faMean).pow(2) }.average()).toFloat()               // 度
        // A 15% CV scores about 60, and zero spread scores 100.
        val speedScore = closeness(100f * spCv, 15f)   // 速度CV，容差 15%
        val faceScore  = closeness(faSd, 12f)          // 拍面散度
        (speedScore + faceScore) / 2
    }
    // Classes are averaged equally regardless of stroke count; the result is null when no class
    // reaches three trusted strokes.
    return if (perClass.isEmpty()) null else perClass.average().toInt()
}

/** 整场：各拍得分均值；有稳定性时按 7:3 与稳定性加权 */
fun sessionScore(strokes: List<StrokeEvent>): Int? {
    val scores = strokes.mapNotNull { scoreOf(it)?.total }
    if (scores.isEmpty()) return null
    val avg = scores.average().toFloat()
    val cons = consistencyScore(strokes)
    // e.g. an average of 80 and consistency of 50 give 56+15=71.
    return if (cons == null) avg.toInt() else (avg * 0.7f + cons * 0.3f).toInt()
}

/** 单类拍子均分（0..100），用于分栏展示；某类无有效拍则缺失 */
fun classScores(strokes: List<StrokeEvent>): Map<StrokeClass, Int> =
    strokes.filter { it.cls.isStroke() }.groupBy { it.cls }.mapNotNull { (c, g) ->
        val s = g.mapNotNull { scoreOf(it)?.total }
        // A class is dropped when scoreOf yields null for all of its strokes, such as when it has
        // no reference entry.
        if (s.isEmpty()) null else c to s.average().toInt()
    }.toMap()

/** 整场分项（0..100）：只列有样本的维度 */
fun sessionBreakdown(strokes: List<StrokeEvent>): List<Pair<String, Int>> {
    val s = strokes.mapNotNull { scoreOf(it) }
    if (s.isEmpty()) return emptyList()
    // Face and contact average only angle-scored strokes, so the placeholder zeros from untrusted
    // strokes do not drag them down.
    val t = s.filter { it.anglesUsed }
    return buildList {
        add("动作规范" to s.map { it.identity }.average().toInt())
        if (t.isNotEmpty()) {
            add("拍面控制" to t.map { it.face }.average().toInt())
            add("击球点" to t.map { it.contact }.average().toInt())
        }
        add("力量" to s.map { it.power }.average().toInt())
        consistencyScore(strokes)?.let { add("稳定性" to it) }
    }
}
