/*
 * Immutable service plan record with data amounts, expiry and links; all_links defaults to an
 * empty list.
 */
package com.belvetec.ang.ui.main

data class UserServiceItem(
    val id: Int,
    val plan_title: String,
    val total_gb: Double,
    val used_gb: Double,
    val remaining_gb: Double,
    val expiry_time: Long,
    val sub_url: String,
    val all_links: List<String> = emptyList()
)
