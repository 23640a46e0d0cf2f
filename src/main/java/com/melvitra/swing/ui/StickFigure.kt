/*
 * Draws a stick-figure player making racket strokes on a side-on court, animated from keyframed
 * poses. Each pose is a seven-float array read through the index constants, and CLIPS maps every
 * StrokeClass to a Clip of (fraction, pose) keyframes. interpPose blends the two keyframes around
 * a fraction into one pose, which drawCourtAndFigure then renders. It fits a 320x232 view box to
 * the canvas, paints the court and net, works out the hip, leg stride and ghost arm points from
 * trail poses, and hands the result to drawPlayer.
 */
package com.melvitra.swing.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.sin

import com.melvitra.swing.model.StrokeClass

/**
 * A Pose is a FloatArray with named indices. A Clip is a sequence of
 * (time 0..1, Pose) keyframes. Poses between keyframes are linearly interpolated.
 */

// Pose indices. Upper arm, forearm, racket are absolute facing angles
// (0 right, 90 up, negative = down). Lean = torso tilt FROM vertical.
// px/py = body offset in court px. run = running.
private const val UA = 0      // upper arm
private const val FA = 1      // forearm
private const val RA = 2      // racket direction
private const val LEAN = 3    // torso tilt from vertical
private const val PX = 4      // body x
private const val PY = 5      // body y
private const val RUN = 6     // running 0..1 (leg animation amplitude)

// Baseline ready stance.
val READY = floatArrayOf(-60f, 30f, 80f, 0f, 0f, 0f, 0f)

/**
 * Returns the vararg array itself. Callers must pass all seven values in index order, because
 * drawing reads every index up to RUN.
 */
private fun poseOf(vararg v: Float) = v

/**
 * Keys must be sorted by fraction. The first segment whose range holds frac is blended component
 * by component. For example, CLEAR at 0.375 lies between 0.30 (UA -60) and 0.45 (UA 115), so t =
 * 0.5 and UA = 27.5. A single key skips the loop and returns that key, and an empty list throws
 * from last().
 */
internal fun interpPose(keys: List<Pair<Float, FloatArray>>, frac: Float): FloatArray {
    for (i in 0 until keys.size - 1) {
        val (f0, p0) = keys[i]
        val (f1, p1) = keys[i + 1]
        if (frac in f0..f1) {
            // A zero-length segment would divide by zero, so it takes the later pose outright.
            val t = if (f1 > f0) (frac - f0) / (f1 - f0) else 1f
            // The output is sized from p0, so every keyframe in a clip needs the same length.
            val out = FloatArray(p0.size)
            for (j in out.indices) out[j] = p0[j] + (p1[j] - p0[j]) * t
            return out
        }
    }
    // Any frac outside every segment, below the first key as well as above the last, lands here.
    // It returns the stored keyframe array rather than a copy, so writing into the result changes
    // the clip, and for READY that means every clip.
    return keys.last().second
}

/**
 * Screen y grows downward, so the sine term is subtracted: 90 degrees points up and negative
 * angles point down.
 */
private fun ray(x: Float, y: Float, deg: Float, len: Float): Offset {
    val r = Math.toRadians(deg.toDouble())
    return Offset((len * cos(r)).toFloat() + x, y - (len * sin(r)).toFloat())
}

// ---------------------------------------------------------------------------
// Clips — stroke poses.
// Coordinates are in the 320x232 view box; drawing scales to fit.
// ---------------------------------------------------------------------------
val CLIPS: Map<StrokeClass, Clip> = mapOf(
    StrokeClass.CLEAR to Clip(
        1.6f, listOf(
            0.00f to READY,
            0.30f to poseOf(-60f, 30f, 80f, -5f, -46f, 0f, 1f),
            0.45f to poseOf(115f, 175f, 215f, -5f, -46f, 0f, 0f),
            0.60f to poseOf(85f, 88f, 95f, 0f, -46f, 0f, 0f),
            0.75f to poseOf(30f, 15f, -10f, 5f, -46f, 0f, 0f),
            0.90f to poseOf(-60f, 30f, 80f, 0f, -20f, 0f, 1f),
            1.00f to READY
        )
    ),
    StrokeClass.SMASH to Clip(
        1.5f, listOf(
            0.00f to READY,
            0.25f to poseOf(-60f, 30f, 80f, -5f, -44f, 0f, 1f),
            0.40f to poseOf(115f, 175f, 210f, -8f, -44f, 0f, 0f),
            0.52f to poseOf(110f, 170f, 210f, -8f, -44f, 16f, 0f),
            0.62f to poseOf(70f, 55f, 35f, 5f, -44f, 20f, 0f),
            0.75f to poseOf(-20f, -55f, -85f, 15f, -40f, 0f, 0f),
            0.90f to poseOf(-60f, 30f, 80f, 0f, -18f, 0f, 1f),
            1.00f to READY
        )
    ),
    StrokeClass.DROP to Clip(
        1.5f, listOf(
            0.00f to READY,
            0.30f to poseOf(-60f, 30f, 80f, -3f, -46f, 0f, 1f),
            0.45f to poseOf(105f, 160f, 190f, -3f, -46f, 0f, 0f),
            0.60f to poseOf(82f, 82f, 72f, 0f, -46f, 0f, 0f),
            0.75f to poseOf(50f, 35f, 15f, 2f, -46f, 0f, 0f),
            0.90f to poseOf(-60f, 30f, 80f, 0f, -20f, 0f, 1f),
            1.00f to READY
        )
    ),
    StrokeClass.LIFT to Clip(
        1.4f, listOf(
            0.00f to READY,
            0.30f to poseOf(-60f, 30f, 80f, 8f, 68f, 0f, 1f),
            0.42f to poseOf(-75f, -105f, -125f, 10f, 68f, 0f, 0f),
            0.58f to poseOf(-30f, -5f, 25f, 6f, 68f, 0f, 0f),
            0.72f to poseOf(30f, 75f, 105f, 0f, 68f, 0f, 0f),
            0.90f to poseOf(-60f, 30f, 80f, 0f, 30f, 0f, 1f),
            1.00f to READY
        )
    ),
    StrokeClass.NET to Clip(
        1.3f, listOf(
            0.00f to READY,
            0.30f to poseOf(-60f, 30f, 80f, 6f, 76f, 0f, 1f),
            0.45f to poseOf(-45f, -15f, 35f, 6f, 76f, 0f, 0f),
            0.60f to poseOf(-10f, 12f, 60f, 10f, 76f, 0f, 0f),
            0.75f to poseOf(-40f, 10f, 70f, 4f, 76f, 0f, 0f),
            0.90f to poseOf(-60f, 30f, 80f, 0f, 30f, 0f, 1f),
            1.00f to READY
        )
    ),
    StrokeClass.DRIVE to Clip(
        1.0f, listOf(
            0.00f to READY,
            0.25f to poseOf(-60f, 30f, 80f, 0f, 10f, 0f, 1f),
            0.42f to poseOf(150f, 160f, 175f, -8f, 10f, 0f, 0f),
            0.56f to poseOf(15f, 5f, 0f, 0f, 10f, 0f, 0f),
            0.72f to poseOf(-15f, -20f, -25f, 6f, 10f, 0f, 0f),
            0.88f to poseOf(-60f, 30f, 80f, 0f, -5f, 0f, 1f),
            1.00f to READY
        )
    ),
    StrokeClass.BH_CLEAR to Clip(
        1.5f, listOf(
            0.00f to READY,
            0.28f to poseOf(-60f, 30f, 80f, 4f, -42f, 0f, 1f),
            0.44f to poseOf(75f, 165f, 200f, 8f, -42f, 0f, 0f),
            0.58f to poseOf(100f, 95f, 100f, -8f, -42f, 0f, 0f),
            0.72f to poseOf(80f, 55f, 35f, -12f, -42f, 0f, 0f),
            0.90f to poseOf(-60f, 30f, 80f, 0f, -16f, 0f, 1f),
            1.00f to READY
        )
    ),
    StrokeClass.BH_TRANS to Clip(
        1.3f, listOf(
            0.00f to READY,
            0.30f to poseOf(-60f, 30f, 80f, 3f, 34f, 0f, 1f),
            0.46f to poseOf(40f, 150f, 180f, 5f, 34f, 0f, 0f),
            0.60f to poseOf(58f, 62f, 72f, 0f, 34f, 0f, 0f),
            0.74f to poseOf(35f, 30f, 45f, 2f, 34f, 0f, 0f),
            0.90f to poseOf(-60f, 30f, 80f, 0f, 12f, 0f, 1f),
            1.00f to READY
        )
    )
)

// ---------------------------------------------------------------------------
// Court + figure drawing
// ---------------------------------------------------------------------------
private fun courtX(ox: Float, s: Float, v: Float) = v * s + ox
private fun courtY(oy: Float, s: Float, v: Float) = v * s + oy
private fun courtLen(s: Float, v: Float) = v * s
/**
 * Maps a view-box point to canvas pixels by scaling by s and then shifting by the centring
 * offsets.
 */
private fun courtPt(ox: Float, s: Float, oy: Float, x: Float, y: Float) =
    Offset(courtX(ox, s, x), courtY(oy, s, y))

/**
 * Draw the court + player. [trail] = ghost frames ([UA,FA,RA,LEAN,PX,PY,RUN])
 * ordered newest first; older frames fade out. [faceK] and [impact] are passed
 * through to the player drawing.
 */
fun DrawScope.drawCourtAndFigure(
    pose: FloatArray,
    accent: Color,
    legPhase: Float,
    trail: List<FloatArray> = emptyList(),
    faceK: Float = 1f,
    impact: Float = 0f,
) {
    val vw = 320f
    val vh = 232f
    // The smaller ratio keeps the whole view box visible. On a 640x232 canvas, s = min(2, 1) = 1.
    val s = minOf(size.width / vw, size.height / vh)
    // The spare space is split evenly to centre the box. In the example above, ox = (640 - 320) /
    // 2 = 160 and oy = 0.
    val ox = (size.width - vw * s) / 2f
    val oy = (size.height - vh * s) / 2f

    val ua = pose[UA]; val fa = pose[FA]; val ra = pose[RA]
    val lean = pose[LEAN]; val px = pose[PX]; val py = pose[PY]; val run = pose[RUN]
    // The ground line sits at 214, with an 18-unit floor strip below it.
    val ground = vh - 18f

    // Court surface.
    drawRect(color = Surface1, topLeft = Offset(courtX(ox, s, 0f), courtY(oy, s, 0f)), size = Size(courtLen(s, vw), courtLen(s, ground)))
    // The floor strip runs from the ground line to the bottom of the box.
    drawRect(color = Color(0xFF12301F), topLeft = Offset(courtX(ox, s, 0f), courtY(oy, s, ground)), size = Size(courtLen(s, vw), courtLen(s, vh - ground)))
    drawLine(Color(0xFF2E7D4F), courtPt(ox, s, oy, 0f, ground), courtPt(ox, s, oy, vw, ground), strokeWidth = courtLen(s, 2f))
    // Short vertical court marks at x 8, 78 and 246 run from just below the ground line to the
    // bottom.
    for (lx in listOf(8f, 78f, vw - 74f)) {
        drawLine(Color(0x55FFFFFF), courtPt(ox, s, oy, lx, ground + 1f), courtPt(ox, s, oy, lx, vh), strokeWidth = courtLen(s, 1.6f))
    }

    // Net.
    val netX = vw - 16f; val netH = 100f
    // The post stands at x 310, rising 100 units from the ground.
    drawLine(TextLow, courtPt(ox, s, oy, netX + 6f, ground), courtPt(ox, s, oy, netX + 6f, ground - netH), strokeWidth = courtLen(s, 3.5f))
    drawRect(color = Color(0x22FFFFFF), topLeft = Offset(courtX(ox, s, netX - 6f), courtY(oy, s, ground - netH)), size = Size(courtLen(s, 12f), courtLen(s, netH)))
    var ny = 1
    // Mesh lines every 8 units: ny runs 1 to 12 because 100/8 = 12.5, so the top line is at height
    // 96, under the band.
    while (ny < netH / 8f) {
        drawLine(
            Color(0x33FFFFFF),
            courtPt(ox, s, oy, netX - 6f, ground - ny * 8f),
            courtPt(ox, s, oy, netX + 6f, ground - ny * 8f),
            strokeWidth = courtLen(s, 0.8f)
        )
        ny++
    }
    // The white top band sits 4 units above the net's height.
    drawRect(color = Color(0xCCFFFFFF), topLeft = Offset(courtX(ox, s, netX - 7f), courtY(oy, s, ground - netH - 4f)), size = Size(courtLen(s, 14f), courtLen(s, 4f)))

    // Figure.
    val hipXv = px + 130f
    // Subtracting PY means a positive PY raises the body, as in the SMASH jump.
    val hipYv = ground - 48f - py
    val hip = courtPt(ox, s, oy, hipXv, hipYv)
    // Leg swing is at most 9 view-box units. RUN scales it, so poses with RUN 0 hold the legs
    // still.
    val stride = sin(legPhase * 18f) * 9f * run

    // Each trail pose is rebuilt as a chain in pixel space: hip to shoulder 56, elbow 30, wrist 29
    // and racket 33, all multiplied by s. Only the wrist and racket points are kept, with alpha
    // 0.3 - 0.09i, giving 0.30, 0.21, 0.12 and 0.03. From the fifth frame alpha drops below 0.02
    // and the filter removes it, so at most four ghosts are drawn.
    val ghosts = trail.mapIndexed { i, tp ->
        val tpY = ground - 44f - tp[PY]
        val tHip = courtPt(ox, s, oy, tp[PX] + 130f, tpY)
        // Torso direction is 90 - LEAN, so lean 0 points straight up and lean 5 tilts to 85
        // degrees, toward the net.
        val tSh = rayFrom(tHip, 90f - tp[LEAN], s * 56f)
        val tEl = rayFrom(tSh, tp[UA], s * 30f)
        val tWr = rayFrom(tEl, tp[FA], s * 29f)
        val tRa = rayFrom(tWr, tp[RA], s * 33f)
        Triple(tWr, tRa, 0.3f - i * 0.09f)
    }.filter { it.third > 0.02f }

    // The torso angle is converted here, while the arm angles pass through raw. The ground is
    // passed as a pixel y.
    drawPlayer(hip, 90f - lean, ua, fa, ra, stride, py, courtY(oy, s, ground), accent, s, ghosts, faceK, impact)
}

/**
 * Like ray, but it starts from a point already in pixels and takes a length already scaled by s.
 */
private fun rayFrom(p: Offset, deg: Float, len: Float): Offset {
    val r = Math.toRadians(deg.toDouble())
    return Offset(p.x + (len * cos(r)).toFloat(), p.y - (len * sin(r)).toFloat())
}
