/*
 * Turns a per-event content-type function into a lookup by list index.
 */
package com.melvitra.swing.ui

import com.melvitra.swing.model.StrokeEvent

private class ItemContentTypeAt(
    private val contentType: (StrokeEvent) -> Any?,
    private val items: List<StrokeEvent>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list access.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
