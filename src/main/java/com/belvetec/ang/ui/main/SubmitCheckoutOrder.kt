/*
 * Runs the portal checkout with blocking OkHttp calls that share one client and bearer token: a
 * POST creates the order, and only if it yields an order_id does a second POST send the
 * transaction code. The loading flag, toasts and callback are touched only inside Dispatchers.Main
 * blocks, while execute() blocks the calling thread.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Creates the order for the plan, then submits the transaction code for the new order id.
internal suspend fun submitCheckoutOrder(
    authToken: String,
    plan: FastPlan,
    couponCode: MutableState<String>,
    cleanCode: String,
    onManualCodeSubmitted: (Int, String) -> Unit,
    loading: MutableState<Boolean>,
    context: Context,
) {
    try {
        val client = OkHttpClient()
        val body = JsonObject().apply {
            addProperty("plan_id", plan.id)
            // Blank coupons are left out; others are sent trimmed, so ' SAVE ' goes as 'SAVE'.
            if (couponCode.value.isNotBlank()) {
                addProperty("coupon_code", couponCode.value.trim())
            }
        }
        val request = Request.Builder()
            .url("$portalBase/api/portal/my/order")
            .addHeader("Authorization", "Bearer $authToken")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = client.newCall(request).execute()
        // An empty body parses to null, so a 2xx reply with no body throws at json.has and lands
        // in the catch.
        val json = Gson().fromJson(response.body?.string().orEmpty(), JsonObject::class.java)

        // A 2xx reply lacking order_id takes the order-error branch, the same as a failed status.
        if (response.isSuccessful && json.has("order_id")) {
            val orderId = json["order_id"].asInt
            val codeBody = JsonObject().apply {
                addProperty("transaction_code", cleanCode)
            }
            // Only a 2xx reply to the code runs the callback; any other shows the attach-code error.
            val codeResponse = Request.Builder()
                .url("$portalBase/api/portal/my/order/$orderId/submit-code")
                .addHeader("Authorization", "Bearer $authToken")
                .post(codeBody.toString().toRequestBody("application/json".toMediaType()))
                .build()
                .let { client.newCall(it).execute() }
                .also { it.close() }

            // codeResponse was closed above, so only its status and headers stay usable here.
            withContext(Dispatchers.Main) {
                handleAttachCodeResponse(codeResponse, { onManualCodeSubmitted(orderId, cleanCode) }, context, loading)
            }
        } else {
            withContext(Dispatchers.Main) {
                loading.value = false
                Toast.makeText(
                    context,
                    "\u062e\u0637\u0627 \u062f\u0631 \u062b\u0628\u062a \u0633\u0641\u0627\u0631\u0634",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (e: Exception) {
        // Network, parse and field errors all end here: loading is cleared and the exception
        // message is shown.
        withContext(Dispatchers.Main) {
            loading.value = false
            Toast.makeText(context, "\u062e\u0637\u0627: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
