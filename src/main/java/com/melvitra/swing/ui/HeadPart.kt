package com.melvitra.swing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Vector head: a skin disc with short hair and a thin ink outline.
 */
internal class HeadPart : BodyPart {
    override fun DrawScope.render(len: Float, s: Float, tint: Color, alpha: Float) {
        // With the center at 0.5 len and r at 0.52 len, the disc overlaps slightly past both ends
        // of the segment.
        val r = len * 0.52f
        val c = Offset(len * 0.50f, 0f)
        val ink = Kit.Ink.copy(alpha = alpha * 0.45f)
        drawCircle(Kit.Skin, r, c)
        // hair over the crown
        val hair = Path().apply {
            // The arc runs from 238° to 420° (60°), clockwise in y-down space. Closing the chord
            // fills the crown.
            addArc(Rect(c.x - r, c.y - r, c.x + r, c.y + r), 238f, 182f)
            close()
        }
        drawPath(hair, Kit.Hair)
        // Order matters: the hair fills go first, then the later skin circles carve the face back
        // out.
        drawCircle(Kit.Hair, r * 0.95f, Offset(c.x + r * 0.16f, c.y - r * 0.20f))
        // skin shapes drawn back over the hair
        drawCircle(Kit.Skin, r * 0.88f, Offset(c.x - r * 0.14f, c.y + r * 0.24f))
        drawCircle(Kit.Skin, r * 0.19f, Offset(c.x - r * 0.08f, c.y + r * 0.93f))
        // The outline is drawn last so it sits over both the hair and the skin.
        drawCircle(ink, r, c, style = Stroke(width = s * 1.4f))
    }
}
