/*
 * Draws a torso lying along the x axis, from the hip at the origin to the shoulders at x = len, as
 * a gradient-filled tapered outline with circular caps at both ends.
 */
package com.melvitra.swing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class TorsoPart(
    private val hipW: Float,
    private val shW: Float,
) : BodyPart {
    override fun DrawScope.render(len: Float, s: Float, tint: Color, alpha: Float) {
        // Both widths are halved so the shape spans -h..h and -w..w about the axis; for example,
        // hipW 20 at s 2 gives h 20.
        val h = hipW * s / 2f
        val w = shW * s / 2f
        val p = Path().apply {
            moveTo(0f, -h)
            // The control points reach slightly past ±h and fall short of ±w, so the sides bow
            // outward near the hip.
            cubicTo(len * 0.35f, -h * 1.06f, len * 0.62f, -w * 0.92f, len, -w)
            lineTo(len, w)
            cubicTo(len * 0.62f, w * 0.94f, len * 0.35f, h * 1.02f, 0f, h)
            close()
        }
        val g = Brush.linearGradient(
            listOf(tint, mixC(tint, 0.7f)), start = Offset(len, -w), end = Offset(0f, h),
        )
        drawPath(p, g)
        // The stroke width scales with s, and its alpha is half the given alpha.
        drawPath(p, Kit.Ink.copy(alpha = 0.5f * alpha), style = Stroke(1.5f * s))
        drawCircle(tint, w, Offset(len, 0f)) // round cap at the shoulder end
        drawCircle(Kit.Shorts, h, Offset.Zero) // round pelvis cap at the hip end
    }
}
