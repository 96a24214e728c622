/*
 * Holds the portal session and the top-level screen. The token and user profile are read from the
 * "portal" preferences at first composition and written back on sign-in. A blank token shows the
 * sign-in sheet, and any other token shows the four tabs. Connection state comes from the view
 * model's connectedGuid flow. refresh and connectTo wrap the user-data reload and the subscription
 * import, so the tabs get short callbacks. requestTrial runs on a background dispatcher and moves
 * to the main thread for its callback and toasts.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Switches to the main thread because a Toast must be shown there, so callers may use background
 * dispatchers.
 */
internal suspend fun showTrialDetailToast(context: Context, detail: String) {
    withContext(Dispatchers.Main) {
        Toast.makeText(context, detail, Toast.LENGTH_LONG).show()
    }
}

/**
 * requestTrial uses this for any exception, whichever dispatcher it was on.
 */
internal suspend fun showTrialErrorToast(context: Context, e: Exception) {
    withContext(Dispatchers.Main) {
        // A null exception message appears as the text "null".
        Toast.makeText(context, "خطا در ارتباط با سرور: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Asks the portal for the free trial; its sub_url goes to onTrial on the main thread.
 */
internal suspend fun requestTrial(authToken: String, context: Context, onTrial: (String) -> Unit) {
    // Any thrown error, from the call itself or from reading the body as JSON, ends in the catch
    // and shows the error toast.
    try {
        // The POST carries an empty body; its only input is the bearer token.
        val request = Request.Builder()
            .url("$portalBase/api/portal/my/trial")
            .addHeader("Authorization", "Bearer $authToken")
            .post(ByteArray(0).toRequestBody())
            .build()
        val response = OkHttpClient().newCall(request).execute()
        val json = Gson().fromJson(response.body?.string().orEmpty(), JsonObject::class.java)
        // Success needs both a 2xx status and a sub_url field. Otherwise the portal's detail text
        // is shown, or a fixed message when there is none.
        if (response.isSuccessful && json.has("sub_url")) {
            withContext(Dispatchers.Main) { onTrial(json["sub_url"].asString) }
        } else {
            showTrialDetailToast(context, json?.get("detail")?.asString ?: "خطا در دریافت تست رایگان")
        }
    } catch (e: Exception) {
        showTrialErrorToast(context, e)
    }
}

/**
 * The main screen: the sign-in sheet while signed out, else the dashboard, servers, store and
 * my-services tabs.
 */
@Composable
fun FastVpnScreen(mainViewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Separate from the view model's "servers" preferences; it holds only the session.
    val prefs = remember { context.getSharedPreferences("portal", Context.MODE_PRIVATE) }
    // An empty string when nothing is stored, which the screen treats as signed out.
    val authTokenState = remember { mutableStateOf(prefs.getString("token", null).orEmpty()) }
    val currentUserState = remember {
        mutableStateOf(prefs.getString("user", null)?.let { Gson().fromJson(it, UserProfile::class.java) })
    }
    val userServices = remember { mutableStateListOf<UserServiceItem>() }
    val userOrders = remember { mutableStateListOf<UserOrderItem>() }
    val connectedGuid by mainViewModel.vpn.connectedGuid.collectAsState()
    // Connected means the flow holds a server guid.
    val isRunning = connectedGuid != null
    var tab by remember { mutableIntStateOf(0) }
    // OpenDashboard only switches to tab 0.
    val onAction: (MainAction) -> Unit = {
        when (it) {
            MainAction.Connect -> mainViewModel.connect()
            MainAction.Disconnect -> mainViewModel.disconnect()
            MainAction.OpenDashboard -> tab = 0
        }
    }
    // The token is read when refresh is called, not when the lambda is built, so a refresh right
    // after sign-in uses the new token.
    val refresh = {
        refreshUserData(scope, currentUserState, prefs, authTokenState, userServices, mainViewModel, isRunning, onAction, userOrders, authTokenState.value)
    }
    val connectTo = { subUrl: String, toDashboard: Boolean ->
        importSubAndConnect(userServices, scope, mainViewModel, isRunning, onAction, subUrl, toDashboard)
    }
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            if (authTokenState.value.isBlank()) {
                // The token and profile are stored before the state changes, and the state is set
                // before refresh so that refresh sees the new token.
                AuthSheet(onAuthSuccess = { token, profile ->
                    prefs.edit().putString("token", token).putString("user", Gson().toJson(profile)).apply()
                    authTokenState.value = token
                    currentUserState.value = profile
                    tab = 0
                    refresh()
                })
            } else {
                Column {
                    TabRow(selectedTabIndex = tab) {
                        listOf("داشبورد", "سرورها", "فروشگاه", "سرویس\u200cهای من").forEachIndexed { i, title ->
                            Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
                        }
                    }
                    when (tab) {
                        0 -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            val user = currentUserState.value
                            Text(user?.username.orEmpty(), style = MaterialTheme.typography.titleLarge)
                            // Shows the connected server's remarks, or the raw guid when no stored
                            // server matches.
                            val server = connectedGuid?.let { mainViewModel.dataSource.getServer(it)?.remarks ?: it }
                            Text(if (server != null) "متصل به $server" else "قطع")
                            Button(onClick = { onAction(if (isRunning) MainAction.Disconnect else MainAction.Connect) }) {
                                Text(if (isRunning) "قطع اتصال" else "اتصال")
                            }
                            // Compared with false, so a missing user or a null value hides the
                            // trial button.
                            if (user?.has_trial == false) {
                                OutlinedButton(onClick = {
                                    scope.launch(Dispatchers.IO) {
                                        // On success the user data is reloaded and the trial
                                        // subscription imported while staying on the dashboard;
                                        // the store and services tabs pass true instead.
                                        requestTrial(authTokenState.value, context) { refresh(); connectTo(it, false) }
                                    }
                                }) { Text("دریافت تست رایگان") }
                            }
                        }
                        1 -> ServersTab2026(mainViewModel)
                        2 -> InAppStoreTab(authTokenState.value) { refresh(); connectTo(it, true) }
                        else -> MyServicesTab2026(userServices, userOrders, authTokenState.value, refresh, { connectTo(it, true) }) { orderId ->
                            scope.launch(Dispatchers.IO) {
                                // Runs on the IO dispatcher with the same state and preferences
                                // that refresh uses.
                                fetchOrderStatus(orderId, context, authTokenState, scope, currentUserState, prefs, userServices, mainViewModel, isRunning, onAction, userOrders)
                            }
                        }
                    }
                }
            }
        }
    }
}
