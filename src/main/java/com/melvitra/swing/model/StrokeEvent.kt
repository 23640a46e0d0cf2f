/*
 * One classified stroke with its speed, angles and sensor saturation flags.
 */
package com.melvitra.swing.model

data class StrokeEvent(
    val seq: Int,
    val tMs: Long,
    val cls: StrokeClass,
    val conf: Float,
    val speedKmh: Float,
    val faceDeg: Float,
    val shaftDeg: Float,
    val gyroPeakDps: Int,
    val gyroClipped: Boolean,
    val accSaturated: Boolean,
) {
    /**
     * Ignores accSaturated; only gyro clipping marks angles unreliable.
     */
    val angleTrustworthy get() = !gyroClipped
}
