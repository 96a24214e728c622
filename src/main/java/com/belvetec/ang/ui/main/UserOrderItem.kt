/*
 * Holds one order row, where transaction_code and created_at are optional.
 */
package com.belvetec.ang.ui.main

data class UserOrderItem(
    val id: Int,
    val plan_title: String,
    val amount: Long,
    val status: String,
    val transaction_code: String? = null,
    val created_at: String = ""
)
