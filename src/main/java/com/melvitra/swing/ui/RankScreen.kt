/*
 * Renders the leaderboard page as one lazily scrolled column: a board and period tab row, the
 * viewer's own rank panel, then either an empty-data notice or one row per entry followed by a
 * footer. Selection state stays with the caller, since the tabs only report the chosen board or
 * period through onBoard and onPeriod, and the screen redraws from whatever arguments come back.
 * MyRank picks one of three panel states from the board, the viewer's stats and the leaderboard,
 * while RankRow lays out a single entry. Both format values through formatRankValue and rankUnit,
 * so the panel and the rows show the same text for the same value.
 */
package com.melvitra.swing.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvitra.swing.data.formatRankValue
import com.melvitra.swing.data.rankUnit
import com.melvitra.swing.model.Board
import com.melvitra.swing.model.Leaderboard
import com.melvitra.swing.model.MyStats
import com.melvitra.swing.model.Period
import com.melvitra.swing.model.RankEntry

/** 排行榜页。 */
@Composable
fun RankScreen(
    board: Board,
    period: Period,
    data: Leaderboard?,        // null → 空态
    me: MyStats,
    onBoard: (Board) -> Unit,
    onPeriod: (Period) -> Unit,
) {
    // The horizontal padding sits on the list itself, so every item, tabs and footer included,
    // shares the same side margins.
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        item {
            BoardPeriodTabs(board, onBoard, period, onPeriod)
        }
        item { MyRank(board, data, me) }
        // With null data the rows and footer are skipped, but the my-rank item above still renders
        // and shows its no-data text unless the score countdown applies.
        if (data == null) {
            item { NoRankNotice() }
        } else {
            // Keys must be unique within the list, since Compose rejects duplicate keys. The colon
            // keeps rank 1 "12" apart from rank 11 "2", which would both read "112" when joined.
            items(data.entries, key = { "${it.rank}:${it.nick}" }) { e ->
                RankRow(board, e)
            }
            item { RankScreenFooter() }
        }
    }
}

@Composable
private fun MyRank(board: Board, data: Leaderboard?, me: MyStats) {
    // Only the SCORE board has a qualification gate; on any other board this is false and the
    // countdown never shows.
    val unqualified = board == Board.SCORE && !me.scoreQualified
    Column(horizontalAlignment = Alignment.Start) {
        Cap("我的排名")
        Spacer(Modifier.height(12.dp))
        if (unqualified) {
            Row(verticalAlignment = Alignment.Bottom) {
                // Shows how many strokes are still missing, so 38 valid strokes displays 12.
                BigNumber((50 - me.validStrokes).toString(), NumHuge, TextLow)
                Spacer(Modifier.width(8.dp))
                Text("拍后上榜", color = TextMid, fontSize = 13.sp, modifier = Modifier.padding(bottom = 14.dp))
            }
            Spacer(Modifier.height(8.dp))
            Text("评分榜要求本周期内有效击球满 50 拍，样本太少平均分不作数。", fontSize = 11.sp, color = TextLow)
        } else if (data?.myRank != null && data.myValue != null) {
            Row(verticalAlignment = Alignment.Bottom) {
                // # + 大号名次 + 右侧该项指标（textHi）。
                Text("#", fontSize = 22.sp, color = TextLow, modifier = Modifier.padding(bottom = 12.dp))
                BigNumber("${data.myRank}", Display, Signal)
                // The weighted spacer takes all leftover width, pushing the value column to the
                // right edge of the row.
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(bottom = 12.dp)) {
                    Text(formatRankValue(board, data.myValue), style = NumMid.copy(color = TextHi), maxLines = 1, softWrap = false)
                    Text(rankUnit(board, data.myValue), fontSize = 10.sp, color = TextLow)
                }
            }
            // A positive trend means the rank rose; a negative one is negated for display, so -3
            // reads as a drop of 3 places, and null shows no trend line at all.
            data.myTrend?.let { t ->
                Spacer(Modifier.height(4.dp))
                val txt = when {
                    t == 0 -> "名次与上期持平"
                    t > 0 -> "↑ 比上期上升 $t 名"
                    else -> "↓ 比上期下降 ${-t} 名"
                }
                Text(txt, fontSize = 12.sp,
                    color = when { t > 0 -> Signal; t == 0 -> TextLow; else -> TextMid })
            }
        } else {
            Text("暂无数据", style = NumBig.copy(color = TextLow))
            Spacer(Modifier.height(8.dp))
            Text("先去训练页打一场，结束后就会上榜。", fontSize = 11.sp, color = TextLow)
        }
    }
}

@Composable
private fun RankRow(board: Board, e: RankEntry) {
    val top3 = e.rank <= 3
    val medal = medalColor(e.rank)
    Column(horizontalAlignment = Alignment.Start) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(vertical = 15.dp),
        ) {
            // 排名列：两位序号，有奖牌色时附奖杯图标。
            Row(modifier = Modifier.width(54.dp), verticalAlignment = Alignment.CenterVertically) {
                // The format pads to two digits, so rank 7 shows as 07 while 123 keeps all three
                // digits; for colour, isMe wins first, then the medal colour, then TextLow.
                Text(
                    "%02d".format(e.rank),
                    color = if (e.isMe) Signal else medal ?: TextLow,
                    fontSize = if (top3) 16.sp else 13.sp,
                    fontWeight = if (top3) FontWeight.Black else FontWeight.Normal,
                )
                // The trophy appears only when medalColor returns a colour, and it is tinted with
                // that same colour.
                if (medal != null) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.EmojiEvents, contentDescription = "第 ${e.rank} 名",
                         modifier = Modifier.size(16.dp), tint = medal)
                }
            }
            // The weighted name column takes the leftover width, so a long nickname is cut to one
            // line instead of pushing the value column aside.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    e.nick,
                    fontSize = 15.sp,
                    fontWeight = if (e.isMe || top3) FontWeight.Black else FontWeight.Medium,
                    color = if (e.isMe) Signal else TextHi,
                    maxLines = 1,
                )
                Spacer(Modifier.height(2.dp))
                // The sample unit follows the board: DURATION counts sessions, every other board
                // counts strokes.
                Text(
                    when (board) {
                        // 时长榜的样本按场次计
                        Board.DURATION -> "${e.sample} 场"
                        else -> "${e.sample} 拍"
                    },
                    fontSize = 10.sp,
                    color = TextLow,
                )
            }
            // 指标列：右对齐，前三名字号更大。
            Column(horizontalAlignment = Alignment.End) {
                // Single-line, non-wrapping text keeps a wide value from breaking across lines;
                // the tight negative letter spacing is applied to every row.
                Text(
                    formatRankValue(board, e.value),
                    fontSize = if (top3) 22.sp else 19.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-0.8).sp,
                    color = if (e.isMe) Signal else TextHi,
                    textAlign = TextAlign.End,
                    maxLines = 1, softWrap = false,
                )
                Text(
                    rankUnit(board, e.value),
                    fontSize = 9.sp,
                    color = TextLow,
                )
            }
        }
        // Each entry ends with a hairline divider below its content row.
        Hairline()
    }
}
