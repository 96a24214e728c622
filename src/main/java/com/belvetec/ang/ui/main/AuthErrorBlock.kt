/*
 * Clears the shared loading flag, puts the server's rejection text into the shared error state and
 * shows the same text as a long toast; the passed coroutine scope is not used.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Ends the loading state and shows the server's rejection reason.
 */
internal class AuthErrorBlock(
    private val detail: String,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        isLoading.value = false
        errorMessage.value = detail
        Toast.makeText(context, detail, Toast.LENGTH_LONG).show()
    }
}
