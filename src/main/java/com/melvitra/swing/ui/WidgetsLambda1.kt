package com.melvitra.swing.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Recompose callback that re-runs the tinted panel with its captured arguments.
class WidgetsLambda1(
    val modifier: Modifier,
    val bg: Color?,
    val tint: Long,
    val amount: Float,
    val content: Function2<Composer, Int, Unit>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Captured arguments pass through in the same order on every re-run; only composer and
     * changedFlags come fresh from each call.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        tintedPanelRecompose(modifier, bg, tint, amount, content, changed, defaults, composer, changedFlags)
}
