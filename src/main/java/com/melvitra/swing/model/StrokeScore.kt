/*
 * A stroke's part scores and total, graded by letter.
 */
package com.melvitra.swing.model

data class StrokeScore(
    val total: Int,
    val identity: Int,
    val face: Int,
    val contact: Int,
    val power: Int,
    val anglesUsed: Boolean,
) {
    /**
     * For example, total 85 gives A, and anything below 60 gives D.
     */
    val grade: String get() = when {
        total >= 90 -> "S"
        total >= 80 -> "A"
        total >= 70 -> "B"
        total >= 60 -> "C"
        else -> "D"
    }
}
