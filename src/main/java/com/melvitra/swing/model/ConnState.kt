package com.melvitra.swing.model

/** 连接管理器状态 */
enum class ConnState { DISCONNECTED, SCANNING, CONNECTING, CONNECTED }
