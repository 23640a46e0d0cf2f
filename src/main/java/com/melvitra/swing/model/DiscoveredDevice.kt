package com.melvitra.swing.model

/** 扫描发现的候选挥杆板 */
data class DiscoveredDevice(val address: String, val name: String, val rssi: Int)
