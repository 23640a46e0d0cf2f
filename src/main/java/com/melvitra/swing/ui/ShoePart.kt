package com.melvitra.swing.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** The shoe: a rounded body with an outline, a contrasting stripe along the sole
 *  and the sock showing at the ankle. */
class ShoePart : BodyPart {
    override fun DrawScope.render(len: Float, s: Float, tint: Color, alpha: Float) {
        val h = 8f * s                        // shoe height
        val r = CornerRadius(3.5f * s, 3.5f * s)
        val shoe = Path().apply {
            // The body spans from -2s to len and sits mostly above the origin. With s = 1, h = 8,
            // so it runs from y = -6 to y = 2.
            addRoundRect(RoundRect(Rect(-2f * s, -h * 0.75f, len, h * 0.25f), r, r, r, r))
        }
        drawPath(shoe, tint)
        // The outline is drawn after the fill so it stays on top, at half the given alpha.
        drawPath(shoe, Kit.Ink.copy(alpha = alpha * 0.5f), style = Stroke(width = 1.3f * s))
        // Contrasting stripe + the sock at the ankle.
        drawRoundRect(
            Kit.ShoeAccent.copy(alpha = alpha),
            topLeft = Offset(-2f * s, -h * 0.05f), size = Size(len + 2f * s, h * 0.3f),
            cornerRadius = r
        )
        // With s = 1, the sock's lowest point is y = -5.6, which overlaps the shoe top (-6) by
        // 0.4s.
        drawCircle(Kit.Sock.copy(alpha = alpha), radius = 3.6f * s,
            center = Offset(0f, -h * 1.15f))
    }
}
