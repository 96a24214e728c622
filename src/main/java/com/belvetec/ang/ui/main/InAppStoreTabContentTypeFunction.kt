/*
 * Maps an index to what contentType returns for the plan at that position in items.
 */
package com.belvetec.ang.ui.main

@Suppress("ktlint:standard:backing-property-naming")
class InAppStoreTabContentTypeFunction(
    private val contentType: (FastPlan) -> Any?,
    private val items: List<FastPlan>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
