package com.melvitra.swing.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

// Recompose callback that re-runs AppButton with its captured arguments.
class WidgetsLambda18(
    val text: String,
    val action: Function0<Unit>,
    val fill: Modifier,
    val on: Boolean,
    val primary: Brush,
    val textOnAccent: Long,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {
    /**
     * Captured changed and defaults flags are passed alongside the fresh changedFlags, in
     * appButtonRecompose's parameter order.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        appButtonRecompose(text, action, fill, on, primary, textOnAccent, changed, defaults, composer, changedFlags)
}
