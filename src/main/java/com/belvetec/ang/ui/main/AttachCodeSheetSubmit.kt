/*
 * Posts a tracking code for an order to the portal and passes the outcome to the UI helpers in the
 * sibling files. execute() blocks the thread the calling coroutine runs on, and both outcomes
 * switch to Dispatchers.Main before touching Compose state or showing toasts.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun submitAttachCode(
    order: UserOrderItem,
    authToken: String,
    cleanCode: String,
    onSubmitted: () -> Unit,
    context: Context,
    isLoading: MutableState<Boolean>
) {
    try {
        // A new client is built on each call, so submissions share no connection pool.
        val client = OkHttpClient()
        // The body is a single-field JSON object; cleanCode is sent exactly as passed in.
        val json = JsonObject().apply {
            addProperty("transaction_code", cleanCode)
        }
        val requestBody = json.toString()
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("$portalBase/api/portal/my/order/${order.id}/submit-code")
            .addHeader("Authorization", "Bearer $authToken")
            .post(requestBody)
            .build()

        // Returns for any HTTP status; only transport failures throw. Only the status is read.
        val response = client.newCall(request).execute().also { it.close() }

        withContext(Dispatchers.Main) {
            handleAttachCodeResponse(response, onSubmitted, context, isLoading)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showAttachCodeError(context, e, isLoading)
        }
    }
}
