/*
 * One board for a dimension and period, plus the caller's own rank, value and trend.
 */
package com.melvitra.swing.model

data class Leaderboard(
    val board: Board,
    val period: Period,
    val totalUsers: Int,
    val myRank: Int?,          // null = 未上榜
    val myValue: Float?,
    val myTrend: Int?,         // 对比上一周期的名次变化
    val entries: List<RankEntry>,
)
