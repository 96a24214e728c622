package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Ends the loading state and passes the token and profile to the success callback.
 */
internal class AuthSuccessBlock(
    private val onAuthSuccess: (String, UserProfile) -> Unit,
    private val token: String,
    private val profile: UserProfile,
    private val isLoading: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Cleared before the callback, so the callback already sees loading as finished.
        isLoading.value = false
        onAuthSuccess(token, profile)
    }
}
