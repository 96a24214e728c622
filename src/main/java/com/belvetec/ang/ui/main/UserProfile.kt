/*
 * Immutable user record; balance defaults to 0 and has_trial to false when omitted.
 */
package com.belvetec.ang.ui.main

data class UserProfile(
    val id: Int,
    val username: String,
    val phone: String,
    val balance: Long = 0L,
    val has_trial: Boolean = false
)
