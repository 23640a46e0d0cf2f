/*
 * Drives the whole app through Compose test rules under Robolectric to check the session report,
 * stroke detail and playback, raw-data export and deletion from history, and the ranking boards.
 * In each class the Setup rule (order 0) runs before activityRule (order 1) launches the activity.
 * Setup seeds accounts, saved sessions and recorded raw data, so the app finds them on its first
 * start. Tests find nodes by their on-screen text and, where the UI animates, step the Compose
 * main clock by hand.
 */
package com.melvitra.swing

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melvitra.swing.data.RawRecorder
import com.melvitra.swing.data.Uploader
import com.melvitra.swing.model.Session
import com.melvitra.swing.stub.BackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReportHistoryRankTest {
    /**
     * Saves two sessions, one of 2 strokes and one of 60. Raw samples are recorded only for the
     * 60-stroke session: 12 shorts, which the export test later reads back as 24 bytes.
     */
    @get:Rule(order = 0) val setup = Setup {
        signIn()
        savedSession("20261201_090000", 2, agoMin = 60)
        savedSession("20261202_090000", 60, classes = 3)
        RawRecorder(app).apply { start("20261202_090000"); append(0, ShortArray(12) { 100 }); stop() }
    }
    @get:Rule(order = 1) val rule = activityRule()

    /**
     * Scrolls the first scrollable container until a node whose text contains the given text is
     * composed. Without this, later lookups miss lazy-list items that have not been laid out yet.
     */
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test fun reportDialogAndPlayback() {
        rule.await("已上传 2 场")   // the queued sessions went up at start
        rule.dismissSnackbar()
        rule.onNodeWithText("历史").performClick()
        // Opens the report of the 60-stroke session by matching part of its stroke count.
        rule.onNodeWithText("60 拍", substring = true).performClick()
        rule.onNodeWithText("训练报告").assertExists()
        for (t in listOf("本场评分", "动作规范", "拍面控制", "稳定性", "动作评分", "出拍数量", "强项", "待提升", "出拍分布"))
            scrollTo(t)
        scrollTo("杀球 20")
        // Filtering the 60-stroke session to this class leaves 20 strokes.
        rule.onNodeWithText("杀球 20").performClick()
        rule.onNodeWithText("全部 20").assertExists()   // the pills count the strokes shown
        scrollTo("120 km/h")
        // Several rows share this speed, so the first is taken. It opens the stroke detail sheet,
        // which the close button then dismisses.
        rule.onAllNodesWithText("120 km/h")[0].performClick()
        for (t in listOf("本拍评分", "拍杆仰角", "识别置信")) rule.onNodeWithText(t).assertExists()
        rule.onNodeWithText("关闭").performScrollTo().performClick()
        rule.onNodeWithText("本拍评分").assertDoesNotExist()

        scrollTo("回放这场球")
        rule.mainClock.autoAdvance = false   // playback animates for as long as it is shown
        rule.onNodeWithText("▶  回放这场球").performClick()
        // One frame lets the playback screen compose; with auto-advance off, nothing else moves
        // until the clock is stepped.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("动作回放").assertExists()
        rule.onNodeWithText("第 1 拍 · 高远 · 120 km/h").assertExists()
        // 1.7 s of clock carries playback from the first stroke to the second.
        rule.mainClock.advanceTimeBy(1_700)
        rule.onNodeWithText("第 2 拍 · 吊球 · 120 km/h").assertExists()
        rule.onNodeWithText("←").performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("训练报告").assertExists()
    }

    @Test fun historyExportAndDelete() {
        rule.onNodeWithText("历史").performClick()
        // Export buttons follow the list order. The first belongs to the session with recorded raw
        // data, and the second to the 2-stroke session, which has none.
        rule.onAllNodesWithText("导出原始数据")[0].performClick()
        // Robolectric records the started chooser instead of showing it. The share intent sits
        // inside it as EXTRA_INTENT and carries a FileProvider URI.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.melvitra.swing.fileprovider", uri.authority)
        // The exported copy under cacheDir/export holds the data recorded in Setup: 12 samples of
        // 2 bytes, 24 bytes in all.
        assertEquals(24L, File(app.cacheDir, "export/" + uri.lastPathSegment).length())

        rule.onAllNodesWithText("导出原始数据")[1].performClick()
        rule.await("没有可导出的原始数据")
        // Deleting the second row removes the 2-stroke session and keeps the 60-stroke one.
        rule.onAllNodesWithText("删除")[1].performClick()
        rule.onNodeWithText("2 拍", substring = true).assertDoesNotExist()
        rule.onNodeWithText("60 拍", substring = true).assertExists()
    }

    @Test fun rankingBoardsAndFailedLoad() {
        rule.await("已上传 2 场")
        rule.onNodeWithText("排行").performClick()
        // Waits for the board to load; the 62 strokes below are the 2 plus 60 of the two uploaded
        // sessions.
        rule.await("我")
        rule.onNodeWithText("62 拍").assertExists()          // my sample: every valid stroke uploaded
        rule.onAllNodesWithText("1").assertCountEquals(1)    // my rank
        rule.onNodeWithText("击球速度").performClick()
        rule.await("km/h")
        rule.onAllNodesWithText("120").assertCountEquals(2)  // my best speed, in my block and my row
        // Stopping the stub makes the next board request fail, so switching the period shows the
        // load-failure text.
        BackendStub.stop()
        rule.onNodeWithText("本月").performClick()
        rule.await("排行榜还没加载出来")
    }
}

/** The score board asks for 50 valid strokes before it ranks anyone. */
@RunWith(AndroidJUnit4::class)
class ScoreBoardQualificationTest {
    /**
     * 20 saved valid strokes leave 30 to go before the board's 50.
     */
    @get:Rule(order = 0) val setup = Setup { signIn(); savedSession("20261201_090000", 20) }
    @get:Rule(order = 1) val rule = activityRule()

    @Test fun scoreBoardAsksForFiftyStrokes() {
        rule.onNodeWithText("排行").performClick()
        rule.onNodeWithText("30").assertExists()
        rule.onNodeWithText("拍后上榜").assertExists()
    }
}

/** Rows whose rank and nickname join to the same text, rank 1 "1球" and rank 11 "球", both list. */
@RunWith(AndroidJUnit4::class)
class RankRowKeysTest {
    /**
     * Signs up eleven accounts and uploads one stroke each at 200 − i km/h, so account 1 leads at
     * 199 and account 11 is last at 189. The final signIn leaves the default account active.
     */
    @get:Rule(order = 0) val setup = Setup {
        for (i in 1..11) runBlocking {
            signIn("p$i@example.com", if (i == 1) "1球" else if (i == 11) "球" else "球友$i")
            val start = System.currentTimeMillis() - 600_000
            Uploader(app).upload(Session("p$i", start, start + 60_000, listOf(stroke(0, speed = 200f - i)), 0, 1), "test")
                .getOrThrow()
        }
        signIn()
    }
    @get:Rule(order = 1) val rule = activityRule()

    @Test fun speedBoardListsBoth() {
        rule.onNodeWithText("排行").performClick()
        rule.onNodeWithText("击球速度").performClick()
        rule.await("1球")
        // Scrolls down to 189, the last row, before checking the other nickname.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("189"))
        rule.onNodeWithText("球").assertExists()
    }
}
