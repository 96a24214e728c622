/*
 * Lists the portal's plans as cards and swaps the list for a checkout sheet when one is bought.
 * Plans and the bank card details are loaded on the IO dispatcher into state that the cards and
 * checkout read. buying is the only switch between the two views: the buy button sets it and
 * closing the checkout clears it.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One plan as shown on its card; price goes through formatPrice.
 */
data class FastPlan(
    val id: Int,
    val title: String,
    val traffic_gb: Int,
    val duration_days: Int,
    val price: Long,
    val description: String
)

/** The price with its thousands grouped: 150000 becomes "150,000". */
fun formatPrice(price: Long): String = String.format(Locale.US, "%,d", price)

/**
 * The store: the portal's plans; buying one opens the checkout sheet.
 */
@Composable
internal fun InAppStoreTab(authToken: String, onActivated: (String) -> Unit) {
    val plans = remember { mutableStateListOf<FastPlan>() }
    val bankCardNumber = remember { mutableStateOf("") }
    val bankCardHolder = remember { mutableStateOf("") }
    val bankName = remember { mutableStateOf("") }
    var buying by remember { mutableStateOf<FastPlan?>(null) }
    /**
     * The Unit key loads once each time the tab enters the composition, so leaving and reopening
     * the store loads the plans again.
     */
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadPlansAndBankCard(plans, bankCardNumber, bankCardHolder, bankName) }
    }
    val plan = buying
    if (plan != null) {
        // Order matters here: CheckoutSheet reads number, holder and bank name at index 0, 1 and
        // 2.
        val card = listOf(bankCardNumber.value, bankCardHolder.value, bankName.value)
        // Closing returns to the list; the plans stay loaded because they live in this composable.
        CheckoutSheet(plan, authToken, card, onClose = { buying = null }, onActivated = onActivated)
    } else {
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Item keys are derived from plan ids, and InAppStoreTabNoContentType gives every item
            // the null content type. The buy callback sets buying, which replaces the list with
            // the checkout.
            items(
                plans.size,
                key = InAppStoreTabKeyFunction({ it.id }, plans),
                contentType = InAppStoreTabContentTypeFunction(InAppStoreTabNoContentType, plans)
            ) { index ->
                InAppStoreTabItemContent(plans) { buying = it }(this, index)
            }
        }
    }
}

/**
 * glowColor tints both the tag and the buy button, and the description line is left out when
 * empty.
 */
@Composable
fun InAppStoreCardContent(plan: FastPlan, glowColor: Color, tag: String, onBuyClick: (FastPlan) -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tag, color = glowColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(plan.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("${plan.traffic_gb} گیگابایت • ${plan.duration_days} روز", color = Color(0xFFCBD5E1), fontSize = 12.sp)
        if (plan.description.isNotEmpty()) {
            Text(plan.description, color = Color(0xFF94A3B8), fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("${formatPrice(plan.price)} تومان", color = Color.White, fontWeight = FontWeight.Bold)
            Button(
                onClick = { onBuyClick(plan) },
                colors = ButtonDefaults.buttonColors(containerColor = glowColor, contentColor = Color(0xFF0B0E14))
            ) { Text("خرید") }
        }
    }
}
