/*
 * Ranking periods, each with a key and a Chinese label.
 */
package com.melvitra.swing.model

/** 时间周期 */
enum class Period(val key: String, val zh: String) {
    WEEK("week", "本周"), MONTH("month", "本月"), ALL("all", "总榜"),
}
