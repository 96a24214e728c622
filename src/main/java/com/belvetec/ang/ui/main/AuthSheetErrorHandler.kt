/*
 * Turns a thrown exception into user feedback: loading stops, and one error text is both stored
 * and toasted.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun errorHandler(e: Exception, context: Context, isLoading: MutableState<Boolean>, errorMessage: MutableState<String>) {
    isLoading.value = false
    // A null exception message falls back to fixed text after the prefix.
    val errorText = "خطا در ارتباط با سرور: ${e.message ?: "نامشخص"}"
    errorMessage.value = errorText
    Toast.makeText(context, errorText, Toast.LENGTH_LONG).show()
}
