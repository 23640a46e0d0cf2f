package com.melvitra.swing.data

/** 已登录账户信息。 */
data class Account(
    val userId: String,
    val email: String,
    val nickname: String,
    val isNew: Boolean = false,
    val claimed: Int = 0,
)
