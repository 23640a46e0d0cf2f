/*
 * Builds a repeatable demo leaderboard. Ten fixed sample players are ranked by the chosen board's
 * metric, and generated filler entries just below the lowest of them pad the list to 30. load
 * seeds one Random from board and period, then draws filler values, filler sample counts and the
 * trend in that order, so the same inputs always give the same list and reordering the draws
 * changes every output. When the caller has a value for the board, "我" is inserted at a rank set
 * by how many entries beat it, later entries move down one, and the list is cut back to 30.
 */
package com.melvitra.swing.data

import com.melvitra.swing.model.Board
import com.melvitra.swing.model.Leaderboard
import com.melvitra.swing.model.MyStats
import com.melvitra.swing.model.Period
import com.melvitra.swing.model.RankEntry
import kotlin.random.Random

/**
 * 可演示的 mock 排行：固定的真实样本档在前，其后用随机种子生成的填充档补足到 30 名。
 * - 按榜单(分数/速度/时长)与周期取值，种子由榜单与周期决定，结果稳定。
 * - scoreQualified → 我有成绩记入，否则"未角逐"。
 */
class MockLeaderboard : LeaderboardSource {

    /**
     * One sample player's raw totals; realValue and realSample read the board metric and the
     * sample count from these fields.
     */
    private data class Player(
        val nick: String, val sessions: Int, val strokes: Int,
        val minutes: Float, val maxSpeed: Float, val avgScore: Float
    )

    /**
     * List order does not matter because load sorts these players by the board's metric before
     * using them.
     */
    private val real = listOf(
        Player("林小北", 8, 529, 34.3f, 200f, 86.2f),
        Player("王教练", 7, 516, 33.3f, 170.8f, 86.3f),
        Player("陈羽", 6, 400, 26.2f, 165.0f, 85.5f),
        Player("都不能", 7, 332, 18.7f, 139.3f, 49.1f),
        Player("周末战神", 4, 309, 20.3f, 165.3f, 72.8f),
        Player("老张不老", 5, 270, 17.8f, 163.3f, 73.6f),
        Player("菜鸟飞飞", 3, 220, 14.5f, 160.6f, 56.4f),
        Player("wang", 2, 189, 10.6f, 139.3f, 81.5f),
        Player("Coa", 3, 134, 7.7f, 139.3f, 79.3f),
        Player("Fisher", 1, 29, 1.6f, 139.3f, 79.0f),
    )

    /**
     * Some names here also appear in real; load filters those out before naming fillers.
     */
    private val nicks = listOf(
        "林小北", "陈羽", "阿KEN", "老张不老", "球拍会说话", "夜场常客", "西二旗李", "反手王", "吊球起手式",
        "不会杀球", "三十而立打球", "苏打水", "周末战神", "菜鸟飞飞", "网前小霸王", "一拍两散", "南山张三",
        "拍柄有汗", "高远练习生", "只打双打", "疾风", "小K", "半场飞人", "羽你同行", "打完就跑",
        "老李的拍", "青训生", "白月光球场", "海底捞月", "劈杀狂魔",
    )

    /**
     * For DURATION, minutes are scaled down for shorter periods; for example, 34.3 minutes shows
     * as about 12.0 for WEEK.
     */
    private fun realValue(r: Player, board: Board, period: Period) = when (board) {
        Board.SCORE -> r.avgScore
        Board.SPEED -> r.maxSpeed
        Board.DURATION -> when (period) {
            Period.WEEK -> r.minutes * 0.35f
            Period.MONTH -> r.minutes * 0.72f
            Period.ALL -> r.minutes
        }
    }
    /**
     * The count shown beside a value: strokes for score and speed, sessions for duration.
     */
    private fun realSample(r: Player, board: Board) = when (board) {
        Board.SCORE, Board.SPEED -> r.strokes
        Board.DURATION -> r.sessions
    }

    override suspend fun load(board: Board, period: Period, me: MyStats?): Leaderboard {
        // Null stats become zeros, so the speed and duration boards treat the caller as not
        // competing.
        val me = me ?: MyStats(null, 0f, 0f, 0, 0)
        // The seed depends only on the enum ordinals; for example, board ordinal 1 with period
        // ordinal 2 gives seed 33.
        val rnd = Random(board.ordinal * 31 + period.ordinal)
        // The headline participant count is never smaller than the number of sample players.
        val total = (when (period) {
            Period.WEEK -> 486; Period.MONTH -> 1284; Period.ALL -> 3907
        }).coerceAtLeast(real.size)
        val TOP = 30

        // A zero speed or zero minutes counts as not competing, the same as a missing score
        // qualification.
        val myValue: Float? = when (board) { // null = 未角逐（不进名次）
            Board.SCORE -> if (me.scoreQualified) me.avgScore else null
            Board.SPEED -> if (me.maxSpeed > 0f) me.maxSpeed else null
            Board.DURATION -> if (me.totalMinutes > 0f) me.totalMinutes else null
        }

        // 真实档从高到低
        val realSorted = real.sortedByDescending { realValue(it, board, period) }
        val realVals = realSorted.map { realValue(it, board, period) }
        val realNames = realSorted.map { it.nick }; val realSamples = realSorted.map { realSample(it, board) }

        // 填充档：紧贴真实末位下方逐档递减，带少量随机抖动
        val K = (TOP - realSorted.size).coerceAtLeast(0)
        val floor = realVals.lastOrNull() ?: loadGen(board, rnd, period, 0)
        // Each filler drops at least 0.4 step below the previous one, so vals stays in descending
        // order unless values clamp at 1. For SCORE with a floor of 49.1, the first filler lands
        // between 47.34 and 48.0.
        val fillerVals = (0 until K).map { i ->
            val step = when (board) { Board.SCORE -> 1.1f; Board.SPEED -> 2.6f; Board.DURATION -> floor * 0.06f + 1f }
            (floor - (i + 1) * step - rnd.nextFloat() * step * 0.6f).coerceAtLeast(1f)
        }
        val fillerSamples = (0 until K).map { i ->
            when (board) {
                // Filler counts fall in these ranges: SCORE 120−3i to 159−3i, SPEED 90 to 209,
                // DURATION 2 to 13.
                Board.SCORE -> 120 - i * 3 + rnd.nextInt(40); Board.SPEED -> 90 + rnd.nextInt(120); Board.DURATION -> 2 + rnd.nextInt(12)
            }
        }
        // vals, names and samples are index-aligned lists of 30 entries.
        val vals = realVals + fillerVals
        // 填充档名字用非真实池循环
        val fillerPool = nicks.filter { n -> real.none { it.nick == n } }
        // Filler names cycle through the pool by index modulo the pool size.
        val names = realNames + (0 until K).map { fillerPool[it % fillerPool.size] }
        val samples = realSamples + fillerSamples

        // 有成绩才插入我的档位
        var myRank: Int? = null
        val entries = mutableListOf<RankEntry>()
        if (myValue == null) {
            // 未角逐：列表照常(不含我)
            vals.forEachIndexed { i, v -> entries += RankEntry(i + 1, names[i], v, samples[i]) }
        } else {
            // 我的名次 = 严格高于我的人数 + 1
            val after = vals.count { it > myValue }
            // Because the count uses strict comparison, ties rank behind me; if three values
            // exceed mine, myRank is 4.
            myRank = after + 1
            var r = 1
            // When myRank is 30 or less, this loop yields 31 entries and take(TOP) drops the last.
            // When myRank is 31, "我" is never inserted, but the rank is still returned.
            for (i in 0 until TOP) {
                // 到达我的名次时先插入我，其后名次顺延
                if (r == myRank) {
                    entries += RankEntry(r, "我", myValue, mySample(board, me), true)
                    r++
                }
                entries += RankEntry(r, names[i], vals[i], samples[i])
                r++
            }
        }

        // The trend is drawn after all filler draws, so it is fixed per seed and falls between −12
        // and 14.
        val trend = if (myValue == null) null else rnd.nextInt(-12, 15)
        return Leaderboard(board, period, total, myRank, myValue, trend, entries.take(TOP))
    }

    /**
     * Generates a value that falls with i by a board- and period-specific step, minus random
     * jitter.
     */
    private fun loadGen(board: Board, rnd: Random, period: Period, i: Int): Float = when (board) {
        Board.SCORE -> 94f - i * 0.9f - rnd.nextFloat() * 1.4f
        Board.SPEED -> 168f - i * 2.4f - rnd.nextFloat() * 3f
        Board.DURATION -> when (period) { Period.WEEK -> 620f - i*18f - rnd.nextFloat()*20f; Period.MONTH -> 2400f - i*70f - rnd.nextFloat()*60f; Period.ALL -> 9800f - i*260f - rnd.nextFloat()*200f }
    }
    /**
     * Reports my count with the same meaning realSample gives the sample players.
     */
    private fun mySample(board: Board, me: MyStats) = when (board) { Board.SCORE -> me.validStrokes; Board.SPEED -> me.validStrokes; Board.DURATION -> me.sessions }
}
