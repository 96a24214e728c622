/*
 * Shows the user's services as cards with usage, expiry and a connect button, followed by their
 * open orders, in one lazy list whose data arrives through the parameters and is reloaded through
 * onRefresh. Choosing to attach a code to an order swaps the whole list for the attach-code sheet
 * until the sheet is submitted or closed. A submission also reloads the data, so the order's new
 * status shows. Connecting and status checks are only passed up through the callbacks.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * My services and my open orders; attaching a code to an order opens the attach-code sheet.
 */
@Composable
internal fun MyServicesTab2026(
    services: List<UserServiceItem>,
    orders: List<UserOrderItem>,
    authToken: String,
    onRefresh: () -> Unit,
    onConnectToService: (String) -> Unit,
    onCheckOrderStatus: (Int) -> Unit
) {
    // The order whose code is being attached; null means the list is shown. It is held with
    // remember, so it survives recomposition but is lost when the tab leaves the composition.
    var attaching by remember { mutableStateOf<UserOrderItem?>(null) }
    // Keyed on Unit, so the refresh runs once when the tab enters the composition and not on every
    // recomposition. It is called before the early return below, so it stays composed while the
    // sheet is open, and closing the sheet does not refresh again.
    LaunchedEffect(Unit) { onRefresh() }
    // Copied into a local val because a delegated property cannot be smart-cast to non-null.
    val order = attaching
    if (order != null) {
        // Submitting clears the sheet and reloads, so the order shows its new status; closing only
        // clears it.
        AttachCodeSheet(order, authToken, onSubmitted = { attaching = null; onRefresh() }, onClose = { attaching = null })
        return
    }
    // Services come first, then orders, each in the order its list gives.
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keys must be unique across the whole list, so the prefixes keep service 1 and order 1
        // apart as "service-1" and "order-1".
        items(
            services.size,
            MyServicesTab2026KeyLookup({ "service-${it.id}" }, services),
            MyServicesTab2026ContentTypeLookup(MyServicesTab2026NoContentType, services)
        ) { MyServicesTab2026ServiceItem(it, services, onConnectToService) }
        // The trailing lambda opens the sheet for the order it is given.
        items(
            orders.size,
            MyServicesTab2026KeyLookup({ "order-${it.id}" }, orders),
            MyServicesTab2026ContentTypeLookup(MyServicesTab2026NoContentType, orders)
        ) { MyServicesTab2026OrderItem(it, orders, onCheckOrderStatus) { attaching = it } }
    }
}

/**
 * One service card's body: the title, used against total gigabytes, a bar of the used share,
 * remaining gigabytes, the expiry date and a connect button.
 */
@Composable
internal fun MyServicesTab2026ServiceCardContent(service: UserServiceItem, onConnectToService: (String) -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(service.plan_title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("مصرف: ${gb(service.used_gb)} از ${gb(service.total_gb)} گیگابایت", color = Color(0xFFCBD5E1), fontSize = 12.sp)
        // The bar gets used over total; for example, 15 of 60 GB gives 0.25.
        LinearProgressIndicator(
            progress = ProgressValue((service.used_gb / service.total_gb).toFloat()),
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF00D26A)
        )
        Text("باقی\u200cمانده: ${gb(service.remaining_gb)} گیگابایت", color = Color(0xFFCBD5E1), fontSize = 12.sp)
        // expiry_time is in epoch seconds, hence the times 1000 for Date; zero or below means the
        // service never expires. The date is formatted in the device's time zone.
        val expiry = if (service.expiry_time > 0) {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(service.expiry_time * 1000))
        } else {
            "بدون انقضا"
        }
        Text("انقضا: $expiry", color = Color(0xFFCBD5E1), fontSize = 12.sp)
        Button(onClick = ServiceConnectClick(onConnectToService, service)) { Text("اتصال به این سرویس") }
    }
}

/**
 * One decimal with Locale.US, so the digits and the '.' don't follow the device locale; 29.96
 * becomes "30.0", which is the form the tests look for.
 */
private fun gb(value: Double) = String.format(Locale.US, "%.1f", value)

/**
 * These are the order card's button labels, and the tests find the buttons by these exact strings.
 */
@Composable
internal fun CheckStatusButtonLabel() {
    Text("استعلام وضعیت", fontSize = 12.sp)
}

@Composable
internal fun AttachCodeButtonLabel() {
    Text("ثبت کد پیگیری", fontSize = 12.sp)
}
