/*
 * Paints a side-view stick figure holding a racket onto a Compose DrawScope, placing every joint
 * by stepping a scaled length along an angle from the previous joint, starting at the hip.
 * drawPlayer paints back to front: ground shadow, the darkened far leg and far arm, the near leg,
 * then torso, head and swing arm, then trail ghosts, the current racket and an optional impact
 * ring. Limb segments go through drawBone with a PARTS entry, and drawRacket draws each racket.
 */
package com.melvitra.swing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

private val FarTint = Kit.FarTint
/**
 * These getters read Kit on every access, while FarTint is read once when the file is initialised.
 */
private val skin get() = Kit.Skin
private val shorts get() = Kit.Shorts
private val shoe get() = Kit.Shoe
/**
 * mixC multiplies the red, green and blue channels by t and keeps alpha, so a t below 1 darkens
 * the colour.
 */
private fun mix(c: Color, t: Float): Color = mixC(c, t)

/**
 * Degrees count counterclockwise from +x, and y is subtracted because screen y grows downward, so
 * ray((0,0), 90, 10) gives (0,-10), straight up.
 */
private fun ray(p: Offset, deg: Float, len: Float): Offset {
    val r = Math.toRadians(deg.toDouble())
    return Offset(p.x + (len * cos(r)).toFloat(), p.y - (len * sin(r)).toFloat())
}

/**
 * Design units are multiplied by s, so the whole figure scales with it.
 */
private fun scaled(s: Float, v: Float) = v * s

/**
 * Full figure via the part-registry skeleton. [faceK] flattens the racket head.
 */
fun DrawScope.drawPlayer(
    hip: Offset,
    shoulderDeg: Float,
    ua: Float, fa: Float, ra: Float,
    stride: Float,
    jump: Float,
    groundY: Float,
    jerseyColor: Color,
    s: Float,
    racketTrail: List<Triple<Offset, Offset, Float>> = emptyList(),
    faceK: Float = 1f,
    impact: Float = 0f,
) {
    // Pose is angle-driven (hip → shoulder → neck → head).
    val torso = scaled(s, 56f); val upper = scaled(s, 30f); val fore = scaled(s, 29f)
    val shaft = scaled(s, 33f); val headR = scaled(s, 12.5f)
    val shoulder = ray(hip, shoulderDeg, torso)
    val neck = ray(shoulder, shoulderDeg, scaled(s, 4f))
    val headC = ray(neck, shoulderDeg, headR + scaled(s, 2f))

    // --- pseudo-3D: ground shadow that shrinks with altitude ---
    val lift = if (jump > 5f) scaled(s, 10f) else 0f
    // jump*s over 60s reduces to jump/60. For example, jump 30 gives 0.5, which is clamped to
    // 0.55, so the shadow is 46s*0.55 wide.
    val shadowW = scaled(s, 46f) * (1f - (jump * s / scaled(s, 60f))).coerceIn(0.55f, 1f)
    drawOval(Color.Black.copy(alpha = 0.35f),
        Offset(hip.x - shadowW / 2, groundY - scaled(s, 4f)), Size(shadowW, scaled(s, 9f)))
    val g = groundY - lift

    // Far leg first, darkened.
    run {
        val fh = Offset(hip.x - scaled(s, 4f), hip.y)
        // This fa is the far ankle. It shadows the forearm-angle parameter only inside this run
        // block, so the swing-arm wrist below still uses the parameter.
        val fa = Offset(hip.x - scaled(s, 13f) - stride * s, g)
        // The knee is the hip-ankle midpoint nudged 1s forward and 2s down.
        val fkn = Offset((fh.x + fa.x) / 2 + scaled(s, 1f), (fh.y + fa.y) / 2 + scaled(s, 2f))
        drawBone(fh, fkn, s, PARTS.thigh, mix(shorts, 0.8f))
        drawBone(fkn, fa, s, PARTS.shin, mix(skin, FarTint))
        drawBone(fa, Offset(fa.x + scaled(s, 20f), fa.y), s, PARTS.shoe, mix(shoe, FarTint))
    }
    // Far arm, hanging down and darkened.
    val elbowL = ray(shoulder, -98f, upper * 0.8f)
    val wristL = ray(elbowL, -78f, fore * 0.78f)
    drawBone(shoulder, elbowL, s, PARTS.upperArm, mix(jerseyColor, 0.7f))
    drawBone(elbowL, wristL, s, PARTS.forearm, mix(skin, FarTint))
    drawCircle(mix(skin, FarTint), scaled(s, 5f), wristL)
    // Near leg (planted).
    run {
        val nh = Offset(hip.x + scaled(s, 3f), hip.y)
        // stride pushes this ankle forward and the far ankle back, so a larger stride spreads the
        // legs both ways.
        val na = Offset(hip.x + scaled(s, 17f) + stride * s, g)
        val nkn = Offset((nh.x + na.x) / 2 + scaled(s, 5f), (nh.y + na.y) / 2)
        drawBone(nh, nkn, s, PARTS.thigh, shorts)
        drawBone(nkn, na, s, PARTS.shin, skin)
        drawBone(na, Offset(na.x + scaled(s, 20f), na.y), s, PARTS.shoe, shoe)
    }
    // Torso, head and swing arm, each painted over what came before.
    drawBone(Offset(hip.x, hip.y), shoulder, s, PARTS.torso, jerseyColor)
    // The head bone starts at the neck and runs 2*headR+2s along the torso angle.
    drawBone(neck, ray(neck, shoulderDeg, headR * 2f + scaled(s, 2f)), s, PARTS.head, skin)
    // ua and fa are absolute screen angles, not angles relative to the parent segment.
    val elbow = ray(shoulder, ua, upper)
    val wrist = ray(elbow, fa, fore)
    val handR = scaled(s, 5.5f)
    drawBone(shoulder, elbow, s, PARTS.upperArm, jerseyColor)
    drawBone(elbow, wrist, s, PARTS.forearm, skin)
    drawCircle(skin, handR, wrist)

    // --- Racket = swing part ---
    for ((tw, tt, ta) in racketTrail) drawRacket(tw, tt, s, ta, faceK)
    val tip = ray(wrist, ra, shaft)
    drawRacket(wrist, tip, s, 1f, faceK)

    // Expanding impact ring on strike.
    if (impact > 0.01f) {
        val d = ray(wrist, ra, shaft) - wrist
        val len = hypot(d.x.toDouble(), d.y.toDouble()).toFloat().coerceAtLeast(0.001f)
        // The ring centre lies 13s past the shaft end, which is the same point drawRacket uses as
        // the head centre.
        val tip = ray(wrist, ra, shaft) + Offset(d.x / len * scaled(s, 13f), d.y / len * scaled(s, 13f))
        // As impact falls from 1 to 0.5, the radius grows from 15s to 30s and alpha drops from 0.5
        // to 0.25.
        val ring = 1f - impact
        drawCircle(jerseyColor.copy(alpha = (0.5f * impact).coerceIn(0f, 0.55f)),
            radius = scaled(s, 15f + ring * 30f), center = tip, style = Stroke(width = scaled(s, 2.6f)))
    }
}

// Racket: dark shaft with a light frame; the head is an oval turned along the shaft
// direction, with a few strings across it.
private fun DrawScope.drawRacket(wrist: Offset, tip: Offset, s: Float, alpha: Float, faceK: Float = 1f) {
    val shaftC = Color(0xFF1B2430).copy(alpha = alpha)
    val frameC = Color(0xFFE6EBF2).copy(alpha = alpha)
    drawLine(shaftC, wrist, tip, strokeWidth = scaled(s, 4.5f), cap = StrokeCap.Round)
    // A thinner, half-alpha light line over the dark shaft gives it a highlight.
    drawLine(frameC.copy(alpha = alpha * 0.5f), wrist, tip, strokeWidth = scaled(s, 2f), cap = StrokeCap.Round)

    val dx = tip.x - wrist.x; val dy = tip.y - wrist.y
    val len = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
    val c = tip + Offset(dx / len * scaled(s, 13f), dy / len * scaled(s, 13f))
    // Adding 90 to the shaft angle turns the rect's vertical, longer axis onto the shaft line.
    val deg = 90f + Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
    // The head narrows with faceK, foreshortening to a slim oval.
    val wi = scaled(s, 19f) * faceK.coerceIn(0.12f, 1f); val hi = scaled(s, 26f)
    withTransform({ rotate(deg, c) }) {
        val rim = Rect(c.x - wi / 2, c.y - hi / 2, c.x + wi / 2, c.y + hi / 2)
        drawOval(Color(0x22FFFFFF).copy(alpha = alpha * 0.1f), rim.topLeft, rim.size)
        val n = 4
        // With n = 4 this draws three vertical and three horizontal strings at the quarter marks,
        // inset 10% and 8% from the rim.
        for (i in 1 until n) {
            val by = rim.left + rim.width * i / n
            drawLine(frameC.copy(alpha = alpha * 0.35f), Offset(by, rim.top + rim.height * 0.1f),
                Offset(by, rim.bottom - rim.height * 0.1f), strokeWidth = scaled(s, 0.9f), cap = StrokeCap.Butt)
            val bx = rim.top + rim.height * i / n
            drawLine(frameC.copy(alpha = alpha * 0.35f), Offset(rim.left + rim.width * 0.08f, bx),
                Offset(rim.right - rim.width * 0.08f, bx), strokeWidth = scaled(s, 0.9f), cap = StrokeCap.Butt)
        }
        // The rim is stroked last, so it covers the string ends.
        drawOval(frameC, rim.topLeft, rim.size, style = Stroke(width = scaled(s, 3f)))
    }
}
