/*
 * Posts the username and password as JSON to the portal login endpoint and picks one of three
 * outcomes to run on the main thread. A successful status with a token goes to AuthSuccessBlock.
 * Any other reply goes to AuthErrorBlock, and any thrown exception goes to AuthExceptionBlock.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the login request to the portal and hands the outcome to the main thread.
 */
internal class AuthLoginBlock(
    private val cleanLogin: String,
    private val cleanPw: String,
    private val onAuthSuccess: (String, UserProfile) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val errorMessage: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Each attempt builds its own client, and only the connect timeout is set, to 8
            // seconds.
            val client = OkHttpClient.Builder().connectTimeout(8L, TimeUnit.SECONDS).build()
            val body = JsonObject()
            body.addProperty("username", cleanLogin)
            body.addProperty("password", cleanPw)
            val request = Request.Builder()
                .url("$portalBase/api/portal/auth/login")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // execute() blocks the calling thread until the reply arrives, so only the UI updates
            // switch to Dispatchers.Main.
            val response = client.newCall(request).execute()
            val responseText = response.body?.string() ?: ""
            // Malformed JSON throws here and lands in the catch below.
            val result = Gson().fromJson(responseText, JsonObject::class.java)
            if (response.isSuccessful && result.has("token")) {
                val token = result.get("token").asString
                val user = result.getAsJsonObject("user")
                // Only user, id and username are required, and a missing one throws into the
                // catch. Phone, balance and has_trial default to an empty string, 0 and false.
                val id = user.get("id").asInt
                val username = user.get("username").asString
                val phone = if (user.has("phone")) user.get("phone").asString else ""
                val balance = if (user.has("balance")) user.get("balance").asLong else 0L
                val hasTrial = if (user.has("has_trial")) user.get("has_trial").asBoolean else false
                val profile = UserProfile(id, username, phone, balance, hasTrial)
                withContext(Dispatchers.Main, AuthSuccessBlock(onAuthSuccess, token, profile, isLoading))
                // Returning here keeps the error branch below from also running after a success.
                return
            }
            // Server-provided reason, or a generic "wrong username or password" message
            val detail = if (result != null && result.has("detail")) result.get("detail").asString
            else "\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u06cc\u0627 \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a"
            withContext(Dispatchers.Main, AuthErrorBlock(detail, context, isLoading, errorMessage))
        } catch (e: Exception) {
            // Network, timeout and parsing failures all end here, so isLoading is still cleared.
            withContext(Dispatchers.Main, AuthExceptionBlock(e, context, isLoading, errorMessage))
        }
    }
}
