/*
 * Board states decoded from firmware integers, each with a Chinese label.
 */
package com.melvitra.swing.model

/** 固件上报的状态枚举（0=IDLE,1=RECORDING,2=FULL，其余为 UNKNOWN） */
enum class BoardState(val zh: String) {
    IDLE("待机"), RECORDING("采集中"), FULL("存储已满"), UNKNOWN("未知");
    companion object {
        /**
         * Codes outside 0..2, negatives included, map to UNKNOWN.
         */
        fun of(v: Int) = when (v) { 0 -> IDLE; 1 -> RECORDING; 2 -> FULL; else -> UNKNOWN }
    }
}
