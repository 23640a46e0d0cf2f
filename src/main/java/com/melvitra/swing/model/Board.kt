/*
 * Leaderboard dimensions, each with a key, a Chinese label and a display unit.
 */
package com.melvitra.swing.model

/** 排行榜维度 */
enum class Board(val key: String, val zh: String, val unit: String) {
    SCORE("score", "动作评分", "分"),
    SPEED("speed", "击球速度", "km/h"),
    DURATION("duration", "打球时长", "分钟"),
}
