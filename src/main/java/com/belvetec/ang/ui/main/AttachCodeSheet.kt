/*
 * Shows one order's title, number and price with a field for the transfer tracking code, and sends
 * the trimmed code from a background coroutine. The order, token and callbacks all come from the
 * caller. submitAttachCode receives the isLoading state object itself rather than its value, which
 * lets that background call change the button state once the request is done.
 */
package com.belvetec.ang.ui.main

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sends a transfer's tracking code for one of my orders.
 */
@Composable
internal fun AttachCodeSheet(order: UserOrderItem, authToken: String, onSubmitted: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The typed code survives recomposition but is lost when the sheet leaves the composition.
    var code by remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(order.plan_title, fontWeight = FontWeight.Bold)
        Text("شماره سفارش: #${order.id} • مبلغ: ${formatPrice(order.amount)} تومان")
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("کد پیگیری واریز") })
        // Disabled while a submission runs, so one tap leads to one submission.
        Button(enabled = !isLoading.value, onClick = {
            val cleanCode = code.trim()
            if (cleanCode.isEmpty()) {
                Toast.makeText(context, "کد پیگیری را وارد کنید", Toast.LENGTH_SHORT).show()
            } else {
                // Set before the launch so the button is disabled at once, before the coroutine
                // starts.
                isLoading.value = true
                // The submission runs on the IO dispatcher, off the main thread; onSubmitted and
                // context are passed along for it to use.
                scope.launch(Dispatchers.IO) { submitAttachCode(order, authToken, cleanCode, onSubmitted, context, isLoading) }
            }
        }) { Text("ارسال کد") }
        TextButton(onClick = onClose) { Text("بستن") }
    }
}
