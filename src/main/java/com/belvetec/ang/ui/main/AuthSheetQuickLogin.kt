/*
 * Logs a user in with only a phone number by posting it as JSON to the portal's quick-login
 * endpoint and parsing the reply with Gson. A successful reply carrying a token becomes a
 * UserProfile for successHandler. Any other reply goes to detailHandler with the server's detail
 * text or a fixed fallback, and exceptions go to errorHandler. Each handler runs on the main
 * dispatcher because it writes Compose state or shows toasts.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun quickLogin(
    cleanPhone: String,
    onAuthSuccess: (String, UserProfile) -> Unit,
    isLoading: MutableState<Boolean>,
    context: Context,
    errorMessage: MutableState<String>
) {
    try {
        // A new client is built per call with only the connect timeout set, to eight seconds, so
        // other timeouts keep OkHttp defaults.
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .build()
        
        val quickLoginJson = JsonObject().apply { addProperty("phone", cleanPhone) }
        val request = Request.Builder()
            .url("$portalBase/api/portal/auth/quick-login")
            .post(quickLoginJson.toString().toRequestBody("application/json".toMediaType()))
            .build()
            
        // execute() blocks the calling thread, so this function must be called from a background
        // dispatcher.
        val response = client.newCall(request).execute()
        val responseBodyString = response.body?.string() ?: ""
        // An empty body makes Gson return null, which the else branch checks for, while malformed
        // JSON throws into the catch.
        val responseJson = Gson().fromJson(responseBodyString, JsonObject::class.java)
        
        if (response.isSuccessful && responseJson.has("token")) {
            val token = responseJson.get("token").asString
            val userJson = responseJson.getAsJsonObject("user")
            // id and username are required and throw if absent, while phone, balance and has_trial
            // default to empty, 0 and false.
            val userProfile = UserProfile(
                id = userJson.get("id").asInt,
                username = userJson.get("username").asString,
                phone = if (userJson.has("phone")) userJson.get("phone").asString else "",
                balance = if (userJson.has("balance")) userJson.get("balance").asLong else 0L,
                has_trial = if (userJson.has("has_trial")) userJson.get("has_trial").asBoolean else false
            )
            
            withContext(Dispatchers.Main) {
                successHandler(onAuthSuccess, token, userProfile, isLoading)
            }
        } else {
            val fastLoginError = if (responseJson != null && responseJson.has("detail")) {
                responseJson.get("detail").asString
            } else {
                "خطا در ورود سریع"
            }
            
            withContext(Dispatchers.Main) {
                detailHandler(fastLoginError, context, isLoading, errorMessage)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            errorHandler(e, context, isLoading, errorMessage)
        }
    }
}
