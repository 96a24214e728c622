/*
 * Turns a finished attach-code HTTP response into UI feedback, clearing the loading flag before
 * branching.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import okhttp3.Response

fun handleAttachCodeResponse(
    response: Response,
    onSubmitted: () -> Unit,
    context: Context,
    isLoading: MutableState<Boolean>
) {
    isLoading.value = false
    // A 2xx status calls onSubmitted; any other status, such as 401 or 500, shows a fixed error
    // toast.
    if (response.isSuccessful) {
        onSubmitted()
    } else {
        Toast.makeText(context, "خطا در ثبت کد رهگیری", Toast.LENGTH_SHORT).show()
    }
}
