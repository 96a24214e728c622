/*
 * Ends a failed login attempt that threw before a usable reply arrived. It clears the loading
 * flag, then shows one text both in the shared error state and in a long toast.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Ends the loading state and shows a connection error built from the exception message.
 */
internal class AuthExceptionBlock(
    private val e: Exception,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        isLoading.value = false
        // A fixed prefix is joined to the exception message, and a fixed fallback text is used
        // when the message is null.
        val text = "\u062e\u0637\u0627 \u062f\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631: " +
            (e.message ?: "\u0646\u0627\u0645\u0634\u062e\u0635")
        errorMessage.value = text
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
