/*
 * Checks how rank values are shown with their unit on each board. Score shows one decimal and
 * speed a whole number. Duration shows minutes below 60 and hours from 60 on.
 */
package com.melvitra.swing.data

import com.melvitra.swing.model.Board
import org.junit.Assert.assertEquals
import org.junit.Test

class RankFormatTest {
    private fun shown(b: Board, v: Float) = formatRankValue(b, v) + " " + rankUnit(b, v)

    @Test fun scoreAndSpeedKeepTheirUnit() {
        // 87.25 shows as 87.3, so the half rounds up.
        assertEquals("87.3 分", shown(Board.SCORE, 87.25f))
        assertEquals("123 km/h", shown(Board.SPEED, 123.4f))
    }

    @Test fun durationSwitchesToHoursAtSixtyMinutes() {
        assertEquals("59 分钟", shown(Board.DURATION, 59.4f))
        assertEquals("1.0 小时", shown(Board.DURATION, 60f))
        assertEquals("2.5 小时", shown(Board.DURATION, 150f))
    }
}
