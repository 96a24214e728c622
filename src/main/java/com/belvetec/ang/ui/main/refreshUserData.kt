/*
 * Makes one GET to the profile endpoint with the bearer token on the IO dispatcher; all state
 * writes then happen on the main thread, since the UI reads the Compose state holders passed in. A
 * success overwrites the kept user and fully replaces both lists, and any status other than 401 or
 * success changes nothing.
 */
package com.belvetec.ang.ui.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belvetec.ang.util.LogUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the profile off the main thread and replaces the kept user, the services and the open
 * orders; a 401 drops the kept token, which brings back the sign-in sheet.
 */
@Suppress("UNUSED_PARAMETER")
fun refreshUserData(
    scope: CoroutineScope,
    currentUserState: MutableState<UserProfile?>,
    prefs: SharedPreferences,
    authTokenState: MutableState<String>,
    userServices: SnapshotStateList<UserServiceItem>,
    mainViewModel: MainViewModel,
    isRunning: Boolean,
    onAction: (MainAction) -> Unit,
    userOrders: SnapshotStateList<UserOrderItem>,
    authToken: String
) {
    scope.launch(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$portalBase/api/portal/my/profile")
                .addHeader("Authorization", "Bearer $authToken")
                .build()
            val response = OkHttpClient().newCall(request).execute()
            val gson = Gson()
            val json = gson.fromJson(response.body?.string().orEmpty(), JsonObject::class.java)
            withContext(Dispatchers.Main) {
                if (response.code == 401) {
                    // Dropping the token from prefs as well as from state keeps a restart from
                    // reusing it.
                    prefs.edit().remove("token").apply()
                    authTokenState.value = ""
                } else if (response.isSuccessful) {
                    val user = gson.fromJson(json["user"], UserProfile::class.java)
                    // The user is kept in prefs as JSON under "user", next to the token.
                    prefs.edit().putString("user", gson.toJson(user)).apply()
                    currentUserState.value = user
                    // Clear then addAll replaces each list, so services and orders missing from
                    // the reply vanish; the reply's orders list alone decides which orders show.
                    userServices.clear()
                    userServices.addAll(gson.fromJson(json["services"], Array<UserServiceItem>::class.java))
                    userOrders.clear()
                    userOrders.addAll(gson.fromJson(json["orders"], Array<UserOrderItem>::class.java))
                }
            }
        } catch (e: Exception) {
            // Failures are only logged; the user sees no message and the previous data stays.
            LogUtil.e("com.example.vpnclient", "Refreshing user data failed", e)
        }
    }
}
