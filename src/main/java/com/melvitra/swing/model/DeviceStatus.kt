package com.melvitra.swing.model

/** 设备实时状态；batteryPct 为 -1 表示未知 */
data class DeviceStatus(
    val state: BoardState = BoardState.UNKNOWN,
    val batteryPct: Int = -1,
    val sessionMs: Long = 0,
    val strokeCount: Int = 0,
    val fwVersion: String = "?",
    val flashUsedPct: Float = 0f,
    val freeSamples: Long = 0,
    val freeFreshEvents: Int = 0,
    val tempC: Float = 0f,
)
