/*
 * Ends a failed checkout request by clearing the loading flag and showing a short toast with the
 * exception's message.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

fun handleCheckoutFailure(context: Context, e: Exception, loading: MutableState<Boolean>) {
    loading.value = false
    Toast.makeText(context, "خطا در ارتباط: ${e.message}", Toast.LENGTH_SHORT).show()
}
