package com.melvitra.swing.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** A drawable part. It extends along +x from the joint, length [len], thickness scale [s]. */
fun interface BodyPart {
    /**
     * Draws in local space, with the joint at (0,0) and the part running along +x.
     */
    fun DrawScope.render(len: Float, s: Float, tint: Color, alpha: Float)
}
