/*
 * Ends the loading state and toasts the exception's message when submitting an attach code fails.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun showAttachCodeError(
    context: Context,
    e: Exception,
    isLoading: MutableState<Boolean>
) {
    isLoading.value = false
    Toast.makeText(context, "خطا: ${e.message}", Toast.LENGTH_SHORT).show()
}
