package com.melvitra.swing.ui

/**
 * A single swing clip: [duration] plus keyframes as (key position, pose values) pairs.
 */
data class Clip(
    val duration: Float,
    val keys: List<Pair<Float, FloatArray>>,
)
