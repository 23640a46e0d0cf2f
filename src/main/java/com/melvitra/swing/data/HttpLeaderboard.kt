/*
 * Fetches one leaderboard over HTTP and turns the JSON reply into a Leaderboard. load only moves
 * the work onto the IO dispatcher and calls fetch. fetch sends a GET, with a bearer token when one
 * is present, and reads the body. It throws on any non-2xx status, then maps the entries and the
 * nullable "me" block.
 */
package com.melvitra.swing.data

import com.melvitra.swing.model.Board
import com.melvitra.swing.model.Leaderboard
import com.melvitra.swing.model.MyStats
import com.melvitra.swing.model.Period
import com.melvitra.swing.model.RankEntry
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 排行榜的 HTTP 实现。
 *
 * GET /v1/leaderboard?board&period&limit → 对齐 JSON:
 *   { total_users, me:{rank, value, trend}|null, entries:[{rank, nick, value, sample, is_me}] }
 *
 * - 失败(网络/解析)时抛出，由调用方显示加载失败。
 */
class HttpLeaderboard(private val auth: Auth) : LeaderboardSource {

    /**
     * Blocking network calls run on Dispatchers.IO so callers can suspend from any thread; every
     * exception from fetch reaches the caller.
     */
    override suspend fun load(board: Board, period: Period, me: MyStats?): Leaderboard = withContext(Dispatchers.IO) {
        fetch(board, period)
    }

    private fun fetch(board: Board, period: Period): Leaderboard {
        val url = "https://api.leaderboard.example:8000/v1/leaderboard?board=${board.key}&period=${period.key}&limit=$LIMIT"
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            auth.token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        // Reading responseCode sends the request, so connect or read timeouts and network errors
        // throw here.
        val code = c.responseCode
        // A missing stream or a failed read becomes an empty string; for a 2xx reply that then
        // makes JSONObject throw.
        val text = runCatching {
            (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
        }.getOrNull().orEmpty()
        c.disconnect()
        // The error body is discarded, so a 404 surfaces only as "HTTP 404".
        if (code !in 200..299) throw IllegalStateException("HTTP $code")
        val o = JSONObject(text)
        val arr = o.optJSONArray("entries")
        val entries = buildList {
            // A missing "entries" array yields zero rows, which means arr!! is only reached when
            // arr is non-null.
            val n = arr?.length() ?: 0
            for (i in 0 until n) {
                val e = arr!!.getJSONObject(i)
                // The current user's row always shows the fixed self label. Other rows fall back
                // to a default nick, and a missing rank or sample becomes 0.
                val isMe = e.optBoolean("is_me")
                add(
                    RankEntry(
                        rank = e.optInt("rank"),
                        nick = if (isMe) "我" else e.optString("nick", "球友"),
                        value = e.optDouble("value", 0.0).toFloat(),
                        sample = e.optInt("sample"),
                        isMe = isMe,
                    )
                )
            }
        }
        // Both a JSON null and an absent "me" give null, which leaves myRank, myValue and myTrend
        // all null.
        val me = if (o.isNull("me")) null else o.optJSONObject("me")
        return Leaderboard(
            board = board,
            period = period,
            totalUsers = o.optInt("total_users"),
            myRank = me?.optInt("rank"),
            myValue = me?.optDouble("value")?.toFloat(),
            myTrend = me?.takeIf { !it.isNull("trend") }?.optInt("trend"),
            entries = entries,
        )
    }

    private companion object {
        /**
         * LIMIT is the row count requested, and TIMEOUT_MS (10 s) applies separately to connect
         * and read.
         */
        const val LIMIT = 50
        const val TIMEOUT_MS = 10_000
    }
}
