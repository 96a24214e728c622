/*
 * Fetches the plan list and then the bank card details with two sequential GET requests that share
 * one OkHttp client. Both replies are parsed on the calling thread. The results reach the Compose
 * states only inside Dispatchers.Main blocks. One try block covers both requests and swallows
 * every exception silently, so a failure in the plans stage also skips the card request.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun loadPlansAndBankCard(
    plansList: SnapshotStateList<FastPlan>,
    bankCardNumberState: MutableState<String>,
    bankCardHolderState: MutableState<String>,
    bankNameState: MutableState<String>
) {
    try {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("$portalBase/api/portal/plans")
            .build()
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val json = Gson().fromJson(response.body?.string() ?: "", JsonObject::class.java)
            if (json.has("plans")) {
                val arr = json.getAsJsonArray("plans")
                val plans = mutableListOf<FastPlan>()
                // Every plan needs id, title, traffic_gb, duration_days and price. If any of them
                // is missing, the read throws and the whole batch is dropped. That throw also
                // skips the card request.
                for (item in arr) {
                    val obj = item.asJsonObject
                    plans.add(
                        FastPlan(
                            id = obj.get("id").asInt,
                            title = obj.get("title").asString,
                            traffic_gb = obj.get("traffic_gb").asInt,
                            duration_days = obj.get("duration_days").asInt,
                            price = obj.get("price").asLong,
                            description = if (obj.has("description") && !obj.get("description").isJsonNull) obj.get("description").asString else ""
                        )
                    )
                }
                // The complete list is built first and handed over in a single call on Main.
                withContext(Dispatchers.Main) {
                    loadPlans(plansList, plans)
                }
            }
        }
        // The card request starts whether or not the plans reply succeeded.
        response.close()
        // Load Bank Card Details
        val cardReq = Request.Builder()
            .url("$portalBase/api/portal/bank-card")
            .build()
        val cardRes = client.newCall(cardReq).execute()
        // A failed reply, or one without "card", leaves the three bank card states as they were.
        if (cardRes.isSuccessful) {
            val json = Gson().fromJson(cardRes.body?.string() ?: "", JsonObject::class.java)
            if (json.has("card")) {
                val card = json.getAsJsonObject("card")
                withContext(Dispatchers.Main) {
                    applyBankCard(card, bankCardNumberState, bankCardHolderState, bankNameState)
                }
            }
        }
        cardRes.close()
    } catch (_: Exception) {}
}
