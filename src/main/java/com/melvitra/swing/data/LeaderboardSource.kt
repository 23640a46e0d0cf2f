/*
 * Declares the leaderboard data source and formats board values with their units. Both formatters
 * switch DURATION at the same 60 threshold, so number and unit agree: 90 renders as "1.5" with
 * hours, and 45 as "45" with minutes.
 */
package com.melvitra.swing.data

import com.melvitra.swing.model.Board
import com.melvitra.swing.model.Leaderboard
import com.melvitra.swing.model.MyStats
import com.melvitra.swing.model.Period

/** 排行榜数据源。 */
interface LeaderboardSource {
    /** 取某维度+周期的排行榜。[me] 是调用方传入的"我的数据"。 */
    suspend fun load(board: Board, period: Period, me: MyStats?): Leaderboard
}

/** 数值按维度格式化。 */
fun formatRankValue(board: Board, v: Float): String = when (board) {
    Board.SCORE -> String.format("%.1f", v)
    Board.SPEED -> String.format("%.0f", v)
    // 时长 ≥60 分钟换成小时, 否则分钟
    Board.DURATION -> if (v >= 60) String.format("%.1f", v / 60) else String.format("%.0f", v)
}

/** 单位按维度+量级(时长随数值在 分钟/小时 间切换)。 */
fun rankUnit(board: Board, v: Float): String = when (board) {
    Board.SCORE -> "分"
    Board.SPEED -> "km/h"
    Board.DURATION -> if (v >= 60) "小时" else "分钟"
}
