/*
 * Ends loading, then hands the token and profile to onAuthSuccess; a null token throws
 * NullPointerException there.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

fun notifyAuthSuccess(
    onAuthSuccess: (String, UserProfile) -> Unit,
    token: String?,
    profile: UserProfile,
    isLoading: MutableState<Boolean>
) {
    isLoading.value = false
    onAuthSuccess(token!!, profile)
}
