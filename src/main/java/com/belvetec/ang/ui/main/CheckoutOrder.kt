/*
 * Places an order for the chosen plan by posting its id, plus any coupon code, to the portal's
 * order endpoint with the bearer token. The parsed reply goes to handleCheckoutResponse on the
 * main dispatcher, and any thrown exception goes to handleCheckoutFailure; both clear the loading
 * flag.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun requestCheckoutOrder(
    authToken: String,
    plan: FastPlan,
    couponCode: MutableState<String>,
    onEnterWaiting: (JsonObject) -> Unit,
    context: Context,
    loading: MutableState<Boolean>
) {
    try {
        val client = OkHttpClient()
        val reqBody = JsonObject().apply {
            addProperty("plan_id", plan.id)
            // A blank code is left out and any other is sent trimmed, e.g. "  SAVE10 " becomes
            // "SAVE10", without changing the state itself.
            if (couponCode.value.isNotBlank()) {
                addProperty("coupon_code", couponCode.value.trim())
            }
        }
        val req = Request.Builder()
            .url("$portalBase/api/portal/my/order")
            .addHeader("Authorization", "Bearer $authToken")
            .post(reqBody.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // This call blocks, so the caller must be off the main thread.
        val res = client.newCall(req).execute()
        val raw = res.body?.string() ?: ""
        val json = Gson().fromJson(raw, JsonObject::class.java)

        withContext(Dispatchers.Main) {
            handleCheckoutResponse(res, json, onEnterWaiting, context, loading)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { handleCheckoutFailure(context, e, loading) }
    }
}
