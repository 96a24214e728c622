/*
 * Clears the loading flag, stores the given message as the visible error and shows it in a long
 * toast.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun detailHandler(detailString: String, context: Context, isLoading: MutableState<Boolean>, errorMessage: MutableState<String>) {
    isLoading.value = false
    errorMessage.value = detailString
    Toast.makeText(context, detailString, Toast.LENGTH_LONG).show()
}
