/*
 * Checks the scoring model: per-stroke scores and grades, consistency across strokes, the session
 * score with its breakdown and per-class scores, and the aggregate stats. OTHER strokes are never
 * scored. Strokes with clip set are scored without their angles, while sat alone keeps them. The
 * shared fixtures are built around the SMASH reference values, so each expected number follows
 * from how far a field sits from them.
 */
package com.melvitra.swing.model

import com.melvitra.swing.model.StrokeClass.DROP
import com.melvitra.swing.model.StrokeClass.LIFT
import com.melvitra.swing.model.StrokeClass.OTHER
import com.melvitra.swing.model.StrokeClass.SMASH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScoringTest {
    private fun ev(cls: StrokeClass = SMASH, conf: Float = 1f, speed: Float = 230f, face: Float = 11f,
                   shaft: Float = 61f, clip: Boolean = false, sat: Boolean = false) =
        StrokeEvent(0, 0, cls, conf, speed, face, shaft, 0, clip, sat)

    // SMASH reference: shaft 61±20, face 11±17, speed 115 (capped power).
    private val perfect = ev()                                       // 100 on every part
    private val s87 = ev(conf = 0.75f, speed = 200f)                 // identity 50, rest 100
    /**
     * Face 28 = 11 + 17 and shaft 81 = 61 + 20 each score 60. 57.5 km/h is half of 115, so power
     * is 50.
     */
    private val s68 = ev(speed = 57.5f, face = 28f, shaft = 81f)     // one tolerance off, half power
    private val clipped = ev(conf = 0.5f, speed = 57.5f, face = 999f, shaft = -999f, clip = true)
    private val other = ev(cls = OTHER, speed = 300f)

    @Test fun strokeScore() {
        assertNull(scoreOf(other))
        // Identity scales confidence from 0.5 (score 0) to 1.0 (score 100), so 0.75 gives 50. Any
        // SMASH speed at or above 115 gives full power.
        assertEquals(StrokeScore(87, 50, 100, 100, 100, true), scoreOf(s87))
        assertEquals(StrokeScore(68, 100, 60, 60, 50, true), scoreOf(s68))
        // Confidence below 0.5 scores identity 0.
        assertEquals(0, scoreOf(ev(conf = 0.4f))!!.identity)
        // DROP (54 km/h) is judged by closeness, so twice the reference is far off, not capped.
        assertEquals(100, scoreOf(ev(DROP, speed = 54f))!!.power)
        assertEquals(8, scoreOf(ev(DROP, speed = 108f))!!.power)
        // Untrusted angles: mean of identity (0) and power (50); face/contact reported as 0.
        assertEquals(StrokeScore(25, 0, 0, 0, 50, false), scoreOf(clipped))
        assertEquals(StrokeScore(75, 100, 0, 0, 50, false), scoreOf(ev(speed = 57.5f, face = 999f, clip = true)))
        assertTrue(scoreOf(ev(sat = true))!!.anglesUsed)
    }

    @Test fun gradeBounds() {
        mapOf(90 to "S", 89 to "A", 80 to "A", 79 to "B", 70 to "B", 69 to "C", 60 to "C", 59 to "D")
            .forEach { (t, g) -> assertEquals("total $t", g, StrokeScore(t, 0, 0, 0, 0, true).grade) }
    }

    @Test fun consistencyNeedsThreeTrustedStrokesPerClassAndWeighsClassesEqually() {
        // Even at full confidence the clipped stroke is not trusted, which leaves only two SMASH
        // strokes. In the next case the OTHER strokes do not count either.
        assertNull(consistencyScore(listOf(perfect, perfect, clipped.copy(conf = 1f))))
        assertNull(consistencyScore(listOf(perfect, perfect, other, other)))
        // Speeds 85/100/115: CV 12.2% scores 71; constant face scores 100.
        assertEquals(85, consistencyScore(listOf(85f, 100f, 115f).map { ev(speed = it) }))
        // SMASH ×4 steady (100), DROP ×3 face 0/12/-12 (sd 9.8 → 71, so 85), LIFT ×2 skipped.
        val drops = listOf(0f, 12f, -12f).map { ev(DROP, speed = 54f, face = it) }
        assertEquals(92, consistencyScore(List(4) { perfect } + drops + ev(LIFT, speed = 1f) + ev(LIFT)))
    }

    @Test fun sessionScoreAndBreakdown() {
        assertNull(sessionScore(emptyList()))
        assertNull(sessionScore(listOf(other)))
        // Two strokes give no consistency term, so this score comes from the stroke totals 87 and
        // 68 alone.
        assertEquals(77, sessionScore(listOf(s87, s68)))
        // 87 average with consistency 100 → 87·0.7 + 100·0.3.
        assertEquals(90, sessionScore(listOf(s87, s87, s87)))

        assertEquals(emptyList<Pair<String, Int>>(), sessionBreakdown(listOf(other)))
        assertEquals(listOf("动作规范" to 50, "拍面控制" to 100, "击球点" to 100, "力量" to 75),
            sessionBreakdown(listOf(perfect, clipped)))
        // With no trusted stroke, face and contact are left out of the breakdown.
        assertEquals(listOf("动作规范" to 0, "力量" to 50), sessionBreakdown(listOf(clipped)))
        // Three trusted strokes of one class allow a consistency score, which adds the stability
        // entry.
        assertEquals(listOf("动作规范" to 100, "拍面控制" to 100, "击球点" to 100, "力量" to 100, "稳定性" to 100),
            sessionBreakdown(listOf(perfect, perfect, perfect)))

        // OTHER is left out. SMASH averages 87 and 68, and the DROP stroke at its reference speed
        // scores 100.
        assertEquals(mapOf(SMASH to 77, DROP to 100),
            classScores(listOf(s87, other, s68, ev(DROP, speed = 54f, face = 0f, shaft = 75f))))
    }

    @Test fun myStatsAggregatesHitsAndCapsSessionLength() {
        val min = 60_000L
        val st = myStatsOf(listOf(
            Session("a", 0, 30 * min, listOf(perfect, other)),
            Session("b", 1_000, 1_000 + 5 * 60 * min, listOf(s87)),
        ))
        // 93.5 is the mean of 100 and 87. The OTHER stroke, though fastest at 300, counts neither
        // in the score nor in the maximum speed.
        assertEquals(93.5f, st.avgScore!!, 0.001f)
        assertEquals(230f, st.maxSpeed, 0f)
        // The five-hour session is capped at 240 minutes, which with the 30-minute one gives 270.
        assertEquals(270f, st.totalMinutes, 0.001f)
        assertEquals(2, st.validStrokes)
        assertEquals(2, st.sessions)
        val none = myStatsOf(listOf(Session("c", 0, min, listOf(other))))
        assertNull(none.avgScore)
        assertEquals(0, none.validStrokes)
        assertEquals(0f, none.maxSpeed, 0f)
    }
}
