/*
 * Asks the portal for the status of one order and reports the result in a toast. The request uses
 * OkHttp's blocking execute() without switching dispatcher, so the caller must already be off the
 * main thread. All UI work, including the follow-up calls on approval, runs inside
 * withContext(Dispatchers.Main). Any exception from the request, the parsing or the field reads is
 * caught and shown as a short error toast.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun fetchOrderStatus(
    orderId: Int,
    context: Context,
    authTokenState: MutableState<String>,
    scope: CoroutineScope,
    currentUserState: MutableState<UserProfile?>,
    prefs: SharedPreferences,
    userServices: SnapshotStateList<UserServiceItem>,
    mainViewModel: MainViewModel,
    isRunning: Boolean,
    onAction: (MainAction) -> Unit,
    userOrders: SnapshotStateList<UserOrderItem>
) {
    try {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("$portalBase/api/portal/order/$orderId/status")
            .build()
        val response = client.newCall(request).execute()
        // A body that is not a JSON object makes Gson throw here, which sends control to the catch
        // block below.
        val json = Gson().fromJson(response.body?.string() ?: "", JsonObject::class.java)
        
        withContext(Dispatchers.Main) {
            // A non-2xx reply, or a body without "status", shows nothing at all and leaves all
            // state unchanged.
            if (response.isSuccessful && json.has("status")) {
                val statusStr = json.get("status").asString
                // Only the exact string "approved" refreshes the user. Every other value,
                // including different casing, falls to the message branch.
                if (statusStr == "approved") {
                    Toast.makeText(context, "🎉 تایید شد! اشتراک شما فعال گردید.", Toast.LENGTH_LONG).show()
                    // Trigger user refresh
                    refreshUserData(
                        scope = scope,
                        currentUserState = currentUserState,
                        prefs = prefs,
                        authTokenState = authTokenState,
                        userServices = userServices,
                        mainViewModel = mainViewModel,
                        isRunning = isRunning,
                        onAction = onAction,
                        userOrders = userOrders,
                        authToken = authTokenState.value
                    )
                    // A missing "sub_url" becomes an empty string, so the import is skipped. The
                    // import runs after refreshUserData has been called.
                    val subUrl = if (json.has("sub_url")) json.get("sub_url").asString else ""
                    if (subUrl.isNotBlank()) {
                        importSubAndConnect(userServices, scope, mainViewModel, isRunning, onAction, subUrl, proceedToDashboardAfter = false)
                    }
                } else {
                    // The three known codes get fixed messages. Any other status is shown as
                    // received, inside a generic message.
                    val statusFa = when (statusStr) {
                        "pending" -> "سفارش هنوز در انتظار پرداخت است 🟠"
                        "awaiting_approval" -> "سفارش شما با کد پیگیری ثبت شده و در انتظار تایید مدیریت است 🟡"
                        "rejected" -> "سفارش توسط مدیریت رد شده است ❌"
                        else -> "وضعیت فعلی سفارش: $statusStr"
                    }
                    Toast.makeText(context, statusFa, Toast.LENGTH_LONG).show()
                }
            }
        }
    } catch (e: Exception) {
        // The toast is posted on Main because the exception may come from the off-main network
        // call.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "خطا در استعلام: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
