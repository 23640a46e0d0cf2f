/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.melvitra.swing.ui

private val DefaultContentType: (Any?) -> Nothing? = { null }
