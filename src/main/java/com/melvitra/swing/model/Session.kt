/*
 * Holds one session's stroke events. Every statistic is a getter recomputed from strokes on each
 * read, and hits exclude OTHER events.
 */
package com.melvitra.swing.model

data class Session(
    val id: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val strokes: List<StrokeEvent> = emptyList(),
    val maxSeq: Int = -1,
    val receivedCount: Int = 0,
) {
    val hits get() = strokes.filter { it.cls.isStroke() }
    /**
     * While endedAt is null, the duration runs to the current clock, so it changes between reads.
     */
    val durationMs get() = (endedAt ?: System.currentTimeMillis()) - startedAt
    fun countOf(c: StrokeClass) = strokes.count { it.cls == c }
    val counts get() = StrokeClass.STROKES.associateWith { countOf(it) }
    val maxSpeed get() = hits.maxOfOrNull { it.speedKmh } ?: 0f
    val avgSpeed get() = if (hits.isEmpty()) 0f else hits.map { it.speedKmh }.average().toFloat()
    // Events expected up to maxSeq that were never received; 0 while no sequence is known
    val missingCount get() = if (maxSeq >= 0) (maxSeq + 1 - receivedCount).coerceAtLeast(0) else 0
}
