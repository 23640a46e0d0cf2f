/*
 * Per-class reference readings and tolerances; power marks speed-capped scoring.
 */
package com.melvitra.swing.model

data class Ref(val shaft: Float, val shaftTol: Float, val face: Float, val faceTol: Float,
               val speed: Float, val power: Boolean)   // power=true 表示「越快越好」封顶型
