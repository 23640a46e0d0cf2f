/*
 * Defines what a stroke data source must provide: flows for connection state, found devices,
 * device status, stroke events and messages, plus calls to scan, connect, disconnect and send
 * command bytes.
 */
package com.melvitra.swing.ble

import com.melvitra.swing.model.ConnState
import com.melvitra.swing.model.DeviceStatus
import com.melvitra.swing.model.DiscoveredDevice
import com.melvitra.swing.model.StrokeEvent
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** 挥拍数据来源：连接状态、设备列表、设备状态、挥拍事件与提示消息 */
interface StrokeSource {
    val connState: StateFlow<ConnState>
    val devices: StateFlow<List<DiscoveredDevice>>
    val status: StateFlow<DeviceStatus>
    val strokes: SharedFlow<StrokeEvent>
    val message: SharedFlow<String>

    fun startScan()
    fun stopScan()
    fun connect(address: String)
    fun disconnect()
    fun send(cmd: ByteArray)
}
