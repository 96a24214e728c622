/*
 * Reports a server-supplied error detail: loading ends, then the detail is stored in errorMessage
 * and shown as a long toast.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun showAuthDetailError(
    detail: String?,
    context: Context,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    isLoading.value = false
    // A null detail throws NullPointerException here, after loading has already been cleared.
    errorMessage.value = detail!!
    Toast.makeText(context, detail, Toast.LENGTH_LONG).show()
}
