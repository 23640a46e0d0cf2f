package com.melvitra.swing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Tapered capsule limb. Spans +x from the joint pivot (0,0) to (len,0):
 * the LENGTH axis runs along local +x and the width axis along ±y.
 * [w0]/[w1] are the widths at pivot/tip; [bulge] pulls the silhouette's
 * upper edge up (at [bulgeAt] of the way along), giving the limb
 * its shape.
 */
internal class LimbPart(
    private val w0: Float,
    private val w1: Float,
    private val bulge: Float = 0f,
    private val bulgeAt: Float = 0.42f,
    private val outline: Boolean = true,
) : BodyPart {

    override fun DrawScope.render(len: Float, s: Float, tint: Color, alpha: Float) {
        // These are half-widths scaled by s. For example, w0 14 at s 1 gives a0 7.
        val a0 = w0 * s / 2f
        val a1 = w1 * s / 2f
        val bx = len * bulgeAt
        val upper = Path().apply {
            moveTo(0f, -a0)
            // The upper edge swells to a0 + bulge·s near bx, then narrows to 1.08·a1 at 0.72 len.
            cubicTo(bx * 0.5f, -a0 - bulge * s, bx, -a0 - bulge * s, len * 0.72f, -a1 * 1.08f)
            lineTo(len, -a1)
        }
        val p = Path().apply {
            addPath(upper)
            lineTo(len, a1)
            // The lower edge bulges only 35% as much as the upper edge, so the swelling sits
            // mostly on top.
            cubicTo(len * 0.72f, a1 * 1.04f, bx, a0 + bulge * s * 0.35f, 0f, a0)
            close()
        }
        // The caller's alpha multiplies the tint's own alpha rather than replacing it.
        drawPath(p, tint.copy(alpha = tint.alpha * alpha))
        // cylinder shading: soft dark wash over the lower part, clear up top
        drawPath(p, Brush.verticalGradient(
            0f to Color.Transparent, 0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = alpha * 0.22f),
            startY = -a0 - bulge * s, endY = a0,
        ))
        if (outline) {
            drawPath(p, Kit.Ink.copy(alpha = alpha * 0.55f), style = Stroke(width = s * 1.4f))
        }
        // joint covers (joints stay smooth blobs over the meeting capsules)
        drawCircle(tint.copy(alpha = tint.alpha * alpha), a0, Offset.Zero)
        // The end caps have the half-width as radius, so they round off the flat ends where
        // capsules meet.
        drawCircle(tint.copy(alpha = tint.alpha * alpha), a1, Offset(len, 0f))
    }
}
