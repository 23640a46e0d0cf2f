/*
 * Wraps a non-null key function so items can be keyed by their list position.
 */
package com.melvitra.swing.ui

import com.melvitra.swing.model.StrokeEvent

/** 按下标取出条目并返回其 key。 */
private class ItemKeyAt(
    private val key: (StrokeEvent) -> Any,
    private val items: List<StrokeEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
