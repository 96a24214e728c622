/*
 * Draws the body of one order card from a UserOrderItem. A header row shows the plan title and a
 * status badge. Below it are the order number and amount, then the recorded tracking code if one
 * exists. The last row holds the action buttons. Clicks go through small function objects that
 * bind this order to the callbacks passed in: the check-status button always appears, and the
 * attach-code button shows only when the status differs from "awaiting_approval".
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OrderCardContent(
    private val ord: UserOrderItem,
    private val onCheckOrderStatus: (Int) -> Unit,
    private val onAttachCodeClick: (UserOrderItem) -> Unit
) {
    // Body of the order card; the scope is the enclosing card's column scope.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = ord.plan_title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // An "awaiting_approval" order gets an amber badge, and any other status gets
                // green. The Surface uses the colour at 20% alpha as a tinted background.
                val badgeColor = if (ord.status == "awaiting_approval") Color(0xFFF59E0B) else Color(0xFF00D26A)
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = badgeColor.copy(alpha = 0.2f)
                ) {
                    // Builds the status content for this order and invokes it at once, so it is
                    // emitted inside the badge surface.
                    MyServicesOrderStatusContent(ord)()
                }
            }
            Spacer(Modifier.height(6.dp))
            // The id gets a '#' prefix, and the amount goes through formatPrice before the
            // currency word is appended.
            Text(
                text = "شماره سفارش: #${ord.id} • مبلغ: ${formatPrice(ord.amount)} تومان",
                color = Color(0xFFCBD5E1),
                fontSize = 12.sp
            )
            // Null, empty or whitespace-only codes skip this line entirely, so no empty label is
            // drawn.
            if (!ord.transaction_code.isNullOrBlank()) {
                Text(
                    text = "کد پیگیری ثبت\u200cشده: " + ord.transaction_code,
                    color = Color(0xFF00D26A),
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight(1f), so they split the row equally. When the attach
                // button is hidden, this one fills the full width.
                Button(
                    onClick = OrderStatusCheckAction(onCheckOrderStatus, ord),
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF222938))
                ) {
                    CheckStatusButtonLabel()
                }
                // An order still awaiting approval cannot have a code attached from this card.
                // Only the status check is offered then.
                if (ord.status != "awaiting_approval") {
                    Button(
                        onClick = OrderAttachCodeClick(onAttachCodeClick, ord),
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00D26A))
                    ) {
                        AttachCodeButtonLabel()
                    }
                }
            }
        }
    }
}
