/*
 * Turns a checkout reply into either the waiting step or an error toast, clearing the loading flag
 * first.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import okhttp3.Response

fun handleCheckoutResponse(
    res: Response,
    json: JsonObject,
    onEnterWaiting: (JsonObject) -> Unit,
    context: Context,
    loading: MutableState<Boolean>
) {
    loading.value = false
    // This needs both a 2xx status and an order_id; otherwise the toast shows the server's detail
    // or a fixed message.
    if (res.isSuccessful && json.has("order_id")) {
        onEnterWaiting(json)
    } else {
        val errorMsg = if (json.has("detail")) json.get("detail").asString else "خطا در ثبت سفارش"
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
    }
}
