package com.melvitra.swing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The stickman, built from pluggable parts.
 */

fun mixC(c: Color, t: Float) = Color(c.red * t, c.green * t, c.blue * t, c.alpha)

/**
 * Draws [part] along the bone from [a] to [b]: the origin moves to [a] and +x is
 * turned toward [b], so the part renders in bone-local coordinates with the bone
 * length as its length.
 */
fun DrawScope.drawBone(
    a: Offset, b: Offset, s: Float, part: BodyPart,
    tint: Color = Color.Unspecified, alpha: Float = 1f,
) {
    val dx = b.x - a.x; val dy = b.y - a.y
    // The floor avoids a zero-length bone when a and b coincide.
    val len = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
    // Because y points down, positive angles turn clockwise on screen.
    val deg = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
    withTransform({
        // Translate comes before rotate, so the rotation pivots on a rather than the canvas
        // origin.
        translate(a.x, a.y); rotate(deg, Offset.Zero)
    }) { with(part) { render(len, s, tint, alpha) } }
}
