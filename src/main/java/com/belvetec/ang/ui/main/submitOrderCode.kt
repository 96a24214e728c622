package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts the transaction code for orderId as JSON with a bearer token. On a 2xx reply it calls
 * onAttachCode; on any other reply or an exception it shows a short toast.
 */
internal suspend fun submitOrderCode(
    orderId: Int,
    authToken: String,
    cleanCode: String,
    onAttachCode: (Int, String) -> Unit,
    context: Context,
) {
    try {
        val client = OkHttpClient()
        val json = JsonObject().apply { addProperty("transaction_code", cleanCode) }
        val req = Request.Builder()
            .url("$portalBase/api/portal/my/order/$orderId/submit-code")
            .addHeader("Authorization", "Bearer $authToken")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // This call blocks, so the function must run off the main thread.
        val response = client.newCall(req).execute().also { it.close() }
        withContext(Dispatchers.Main) {
            if (response.isSuccessful) {
                onAttachCode(orderId, cleanCode)
            } else {
                Toast.makeText(context, "خطا در ثبت کد رهگیری", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "خطا در ثبت: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
