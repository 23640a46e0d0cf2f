/*
 * Opaque palette: HeadPart fills with Skin and Hair, while HeadPart and LimbPart stroke with Ink
 * after copying it to a fraction of the render alpha.
 */
package com.melvitra.swing.ui

import androidx.compose.ui.graphics.Color

/** Flat vector-art palette. */
internal object Kit {
    val Skin = Color(0xFFE8B78C)
    val SkinDark = Color(0xFFC99468)
    val Hair = Color(0xFF23272E)
    val Shorts = Color(0xFF1E2836)
    val ShortsDark = Color(0xFF151C27)
    val Sock = Color(0xFFE8EDF3)
    val Shoe = Color(0xFFF5F7FA)
    val ShoeAccent = Color(0xFFD8DEE8)
    val Ink = Color(0xFF0E1218)
    // tint factor for the far-side arm/leg
    val FarTint = 0.62f
}
