/*
 * Turns a list index into the non-null key that the selector gives for the item there.
 */
package com.belvetec.ang.ui.main

internal class MyServicesTab2026KeyLookup<T>(
    private val keySelector: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keySelector(items[index])
}
