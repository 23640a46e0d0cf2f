/*
 * One shared instance per part; LimbPart widths are multiplied by the render scale s, so
 * upperArm's w0 of 14 gives a pivot radius of 7·s.
 */
package com.melvitra.swing.ui

/** The authored body parts. */
internal object PARTS {
    val torso = TorsoPart(hipW = 26f, shW = 32f)
    val head = HeadPart()
    val upperArm = LimbPart(w0 = 14f, w1 = 10f, bulge = 2.2f, bulgeAt = 0.40f)
    val forearm = LimbPart(w0 = 9.5f, w1 = 6.5f, bulge = 0.7f, bulgeAt = 0.26f)
    val thigh = LimbPart(w0 = 17f, w1 = 12f, bulge = 2.6f, bulgeAt = 0.38f)
    val shin = LimbPart(w0 = 12f, w1 = 8f, bulge = 2.8f, bulgeAt = 0.28f)
    val shoe = ShoePart()
}
