/*
 * Registers an account by posting the username, password and phone as JSON to the portal's
 * register endpoint and building a token and UserProfile from the reply. Each outcome is handed to
 * a helper on the main dispatcher, together with the loading and error states: success, a server
 * error, or a thrown exception.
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

suspend fun registerAuthUser(
    cleanUser: String,
    cleanPw: String,
    cleanPhone: String,
    onAuthSuccess: (String, UserProfile) -> Unit,
    isLoading: MutableState<Boolean>,
    context: Context,
    errorMessage: MutableState<String>
) {
    try {
        // Only the connect timeout is set to 8 seconds; read and write keep OkHttp's defaults.
        val client = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).build()
        val json = JsonObject().apply {
            addProperty("username", cleanUser)
            addProperty("password", cleanPw)
            addProperty("phone", cleanPhone)
        }
        val request = Request.Builder()
            .url("$portalBase/api/portal/auth/register")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // execute() blocks until the reply arrives, so this runs off the main thread; only the
        // result handlers switch to Main.
        val res = client.newCall(request).execute()
        val raw = res.body?.string() ?: ""
        val body = Gson().fromJson(raw, JsonObject::class.java)

        // Success needs both a 2xx status and a token field; a 2xx reply without a token takes the
        // error branch.
        if (res.isSuccessful && body.has("token")) {
            val token = body.get("token").asString
            val userObj = body.getAsJsonObject("user")
            // A missing id or username throws into the catch below; phone, balance and has_trial
            // default to empty, 0 and false.
            val profile = UserProfile(
                id = userObj.get("id").asInt,
                username = userObj.get("username").asString,
                phone = if (userObj.has("phone")) userObj.get("phone").asString else "",
                balance = if (userObj.has("balance")) userObj.get("balance").asLong else 0L,
                has_trial = if (userObj.has("has_trial")) userObj.get("has_trial").asBoolean else false
            )
            withContext(Dispatchers.Main) { notifyAuthSuccess(onAuthSuccess, token, profile, isLoading) }
        } else {
            // Gson returns null for an empty body, so the safe call falls back to the fixed
            // message.
            val detail = if (body?.has("detail") == true) body.get("detail").asString else "خطا در ثبت\u200cنام"
            withContext(Dispatchers.Main) { showAuthDetailError(detail, context, isLoading, errorMessage) }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showAuthException(e, context, isLoading, errorMessage) }
    }
}
