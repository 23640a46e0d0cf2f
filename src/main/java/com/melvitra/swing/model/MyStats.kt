package com.melvitra.swing.model

/** 我的各维度统计（无可评分挥棒时 avgScore 为 null） */
data class MyStats(
    val avgScore: Float?,      // 动作评分均分
    val maxSpeed: Float,       // km/h
    val totalMinutes: Float,   // 总时长
    val validStrokes: Int,
    val sessions: Int,
) {
    /**
     * True from 50 strokes up; 49 strokes is not enough.
     */
    val scoreQualified get() = validStrokes >= 50   // 评分维度样本是否足够
}
