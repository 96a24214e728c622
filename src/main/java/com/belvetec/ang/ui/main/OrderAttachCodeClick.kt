/*
 * Wraps an attach-code callback with a fixed order as a no-argument click handler.
 */
package com.belvetec.ang.ui.main

internal class OrderAttachCodeClick(
    private val onAttachCodeClick: (UserOrderItem) -> Unit,
    private val ord: UserOrderItem
) : () -> Unit {
    override fun invoke() {
        onAttachCodeClick(ord)
    }
}
