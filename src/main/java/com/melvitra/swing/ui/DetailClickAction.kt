/*
 * Click callback bound to one stroke event; invoking it publishes that event into the shared
 * detail state.
 */
package com.melvitra.swing.ui

import androidx.compose.runtime.MutableState

import com.melvitra.swing.model.StrokeEvent

private class DetailClickAction(
    private val e: StrokeEvent,
    private val detailDelegate: MutableState<StrokeEvent?>,
) : () -> Unit {
    override fun invoke() { detailDelegate.value = e }
}
