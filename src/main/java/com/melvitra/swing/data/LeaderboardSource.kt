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
