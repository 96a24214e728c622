/*
 * Reports an exception from the auth request by ending loading, storing a prefixed message in
 * errorMessage and showing it as a long toast.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun showAuthException(
    e: Exception,
    context: Context,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    isLoading.value = false
    // A null exception message is replaced with a fixed fallback word.
    val errorMsg = "خطا در ارتباط با سرور: ${e.message ?: "نامشخص"}"
    errorMessage.value = errorMsg
    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
}
