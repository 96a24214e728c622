/*
 * Shows one order's status as a small, bold, coloured label.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds a single order, and the label is derived from ord.status each time it is composed.
 */
@Suppress("ktlint:standard:backing-property-naming")
internal class MyServicesOrderStatusContent(
    private val ord: UserOrderItem,
) {
    @Suppress("ktlint:compose:composable-naming")
    @Composable
    operator fun invoke() {
        // Only the exact status awaiting_approval gets the first label in amber. Every other
        // status, including unknown or empty ones, gets the second label in green.
        val (statusText, statusColor) = if (ord.status == "awaiting_approval") {
            "در انتظار تایید مدیریت 🟡" to Color(0xFFF59E0B)
        } else {
            "در انتظار واریز 🟠" to Color(0xFF00D26A)
        }
        Text(
            text = statusText,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = statusColor,
            modifier =
                Modifier
                    .padding(horizontal = 6.dp, vertical = 3.dp),
        )
    }
}
