/*
 * Builds MyStats on the device from sessions by flattening all of their hits.
 */
package com.melvitra.swing.model

/**
 * 我的统计在端上本地聚合。计分方式：
 *  - score：      可评分挥棒的 total 均分（样本不足在 UI 提示）
 *  - speed：      全部挥棒速度(km/h)的最大值
 *  - duration：   全部会话时长累计(分钟)
 */

fun myStatsOf(sessions: List<Session>): MyStats {
    val allHits = sessions.flatMap { it.hits }
    // Only hits whose scoreOf result has a non-null total feed avgScore, which stays null when
    // there are none.
    val validTotals = allHits.mapNotNull { scoreOf(it)?.total }
    // Each session counts for at most 4 hours, so a 5-hour session adds 240 minutes, and empty
    // input gives zeros.
    return MyStats(
        avgScore = if (validTotals.isEmpty()) null else validTotals.average().toFloat(),
        maxSpeed = allHits.maxOfOrNull { it.speedKmh } ?: 0f,
        totalMinutes = (sessions.sumOf { minOf(it.durationMs, 4 * 3600_000L) }) / 60_000f,  // 单会话截断
        validStrokes = allHits.size,
        sessions = sessions.size,
    )
}
