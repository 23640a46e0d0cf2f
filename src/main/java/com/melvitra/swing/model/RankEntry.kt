/*
 * One leaderboard row with rank, nickname, value and sample count.
 */
package com.melvitra.swing.model

data class RankEntry(
    val rank: Int,
    val nick: String,
    val value: Float,
    val sample: Int,           // 样本数
    val isMe: Boolean = false,
)
