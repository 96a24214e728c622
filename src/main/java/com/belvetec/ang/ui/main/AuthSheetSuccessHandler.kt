/*
 * Finishes a successful login by clearing the loading flag before passing the token and profile to
 * the callback.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

internal suspend fun successHandler(onAuthSuccess: (String, UserProfile) -> Unit, token: String, userProfile: UserProfile, isLoading: MutableState<Boolean>) {
    isLoading.value = false
    onAuthSuccess(token, userProfile)
}
