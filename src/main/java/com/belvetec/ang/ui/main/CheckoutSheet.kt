/*
 * Walks one plan through payment. First come the price, coupon and tracking code fields; once an
 * order object exists, a waiting step polls the portal for that order's status. order holds the
 * order JSON and switches the sheet between the two steps, while codeSent records whether a
 * tracking code has already gone in. The order and code requests run on the IO dispatcher and
 * report back through callbacks that set this state. The card details show in both steps.
 */
package com.belvetec.ang.ui.main

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checkout of one plan: order it (with an optional coupon), or order it and send the transfer's
 * tracking code in one step; both lead to the waiting step.
 */
@Composable
internal fun CheckoutSheet(plan: FastPlan, authToken: String, card: List<String>, onClose: () -> Unit, onActivated: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val couponCode = remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    var order by remember { mutableStateOf<JsonObject?>(null) }
    var codeSent by remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(plan.title, fontWeight = FontWeight.Bold)
        // card is read by position as number, holder and bank name, the order in which
        // InAppStoreTab builds it.
        Text("واریز به کارت ${card[0]} به نام ${card[1]} (${card[2]})")
        // Copied to a local so the delegated state can be smart-cast below.
        val waiting = order
        if (waiting == null) {
            Text("مبلغ: ${formatPrice(plan.price)} تومان")
            OutlinedTextField(couponCode.value, { couponCode.value = it }, Modifier.fillMaxWidth(), label = { Text("کد تخفیف") })
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("کد پیگیری واریز") })
            // Orders without a code. The callback stores the returned order, so the sheet moves to
            // the waiting step with the code field still offered.
            Button(enabled = !loading.value, onClick = {
                loading.value = true
                scope.launch(Dispatchers.IO) { requestCheckoutOrder(authToken, plan, couponCode, { order = it }, context, loading) }
            }) { Text("ثبت سفارش") }
            Button(enabled = !loading.value && code.isNotBlank(), onClick = {
                loading.value = true
                scope.launch(Dispatchers.IO) {
                    // The callback builds an order object holding only order_id and marks the code
                    // as sent. The waiting step then shows no amount and no code field.
                    submitCheckoutOrder(authToken, plan, couponCode, code.trim(), { orderId, _ ->
                        order = JsonObject().apply { addProperty("order_id", orderId) }
                        codeSent = true
                    }, loading, context)
                }
            }) { Text("ثبت سفارش و ارسال کد") }
        } else {
            // asInt here needs the order object to carry order_id.
            val orderId = waiting["order_id"].asInt
            Text("سفارش #$orderId")
            waiting["amount"]?.let { Text("مبلغ قابل پرداخت: ${formatPrice(it.asLong)} تومان") }
            if (codeSent) {
                Text("کد پیگیری ثبت شد؛ در انتظار تایید مدیریت")
            } else {
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("کد پیگیری واریز") })
                Button(enabled = code.isNotBlank(), onClick = {
                    scope.launch(Dispatchers.IO) { submitOrderCode(orderId, authToken, code.trim(), { _, _ -> codeSent = true }, context) }
                }) { Text("ارسال کد پیگیری") }
            }
            // Keyed on the order id, so polling starts once per order and is cancelled when the
            // waiting step leaves the composition.
            LaunchedEffect(orderId) {
                withContext(Dispatchers.IO) {
                    // Polls every 3 s. A failed request or a status other than approved or
                    // rejected hits continue; only those two statuses reach the break and end the
                    // loop.
                    while (true) {
                        delay(3000)
                        val json = try {
                            val request = Request.Builder().url("$portalBase/api/portal/order/$orderId/status").build()
                            Gson().fromJson(OkHttpClient().newCall(request).execute().body?.string(), JsonObject::class.java)
                        } catch (_: Exception) {
                            null
                        }
                        // The callbacks and the Toast need the main thread, hence the switch for
                        // both outcomes.
                        when (json?.get("status")?.asString) {
                            "approved" -> withContext(Dispatchers.Main) {
                                showSubscriptionActivated(context, onActivated, json["sub_url"]?.asString)
                                onClose()
                            }
                            "rejected" -> withContext(Dispatchers.Main) {
                                onClose()
                                Toast.makeText(context, "سفارش توسط مدیریت رد شد ❌", Toast.LENGTH_LONG).show()
                            }
                            else -> continue
                        }
                        break
                    }
                }
            }
        }
        TextButton(onClick = onClose) { Text("بستن") }
    }
}
