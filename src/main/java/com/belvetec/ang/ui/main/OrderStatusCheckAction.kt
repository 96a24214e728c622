/*
 * A no-argument callback that passes the stored order's id to onCheckOrderStatus when invoked.
 */
package com.belvetec.ang.ui.main

@Suppress("ktlint:standard:backing-property-naming")
internal class OrderStatusCheckAction(
    private val onCheckOrderStatus: (Int) -> Unit,
    private val ord: UserOrderItem,
) : () -> Unit {
    override fun invoke() {
        onCheckOrderStatus(ord.id)
    }
}
