/*
 * Maps an index to the key function's result for the plan at that position in items.
 */
package com.belvetec.ang.ui.main

@Suppress("ktlint:standard:backing-property-naming")
class InAppStoreTabKeyFunction(
    private val key: (FastPlan) -> Any,
    private val items: List<FastPlan>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
