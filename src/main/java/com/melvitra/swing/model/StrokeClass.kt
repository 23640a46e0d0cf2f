/*
 * Maps numeric class ids to stroke kinds, each with a text label.
 */
package com.melvitra.swing.model

enum class StrokeClass(val cid: Int, val zh: String) {
    CLEAR(0, "高远"), DROP(1, "吊球"), SMASH(2, "杀球"), NET(3, "放网"),
    LIFT(4, "挑球"), DRIVE(5, "平抽"), BH_CLEAR(6, "反手高远"), BH_TRANS(7, "反手过渡"),
    OTHER(8, "其它");

    // Ids 0..7 are actual strokes; OTHER is not
    fun isStroke() = cid <= 7

    companion object {
        /**
         * Unknown ids fall back to OTHER, so of(42) returns OTHER.
         */
        fun of(cid: Int) = entries.firstOrNull { it.cid == cid } ?: OTHER
        val STROKES = entries.filter { it.isStroke() }
    }
}
