package com.melvitra.swing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Bitmap body part: draws [image] so that [pivotA] lands on the joint origin and the
 * [pivotA]→[pivotB] segment runs along +x with length `len`. An unspecified tint
 * draws the image without a color filter.
 */
internal class BitmapPart(
    private val image: ImageBitmap,
    /** Source-pixel position anchored at the joint origin. */
    private val pivotA: Offset,
    /** Source-pixel position placed at distance `len` along +x. */
    private val pivotB: Offset,
) : BodyPart {

    override fun DrawScope.render(len: Float, s: Float, tint: Color, alpha: Float) {
        val dx = pivotB.x - pivotA.x
        val dy = pivotB.y - pivotA.y
        // Coincident pivots would make srcLen zero and k infinite; the floor keeps k finite.
        val srcLen = hypot(dx, dy).coerceAtLeast(0.001f)
        val k = len / srcLen
        val srcDeg = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()

        // The last transform listed acts on the image first: pivotA to the origin, then scale,
        // then rotate. Example: pivots (10,0)→(10,20) give srcLen 20 and srcDeg 90; len 40 gives k
        // 2.
        withTransform({
            rotate(-srcDeg, Offset.Zero)     // align pivotA→pivotB with +x
            scale(k, k, Offset.Zero)         // source length becomes len
            translate(-pivotA.x, -pivotA.y)  // put pivotA at the origin
        }) {
            // Modulate multiplies the image colors by the tint, so it can only darken.
            val cf = if (tint == Color.Unspecified) null
                     else ColorFilter.tint(tint, BlendMode.Modulate)
            drawImage(image, alpha = alpha, colorFilter = cf)
        }
    }
}
