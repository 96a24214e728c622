/*
 * Turns a list index into a content type by applying the selector to the item at that index.
 */
package com.belvetec.ang.ui.main

internal class MyServicesTab2026ContentTypeLookup<T>(
    private val contentTypeSelector: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeSelector(items[index])
}
