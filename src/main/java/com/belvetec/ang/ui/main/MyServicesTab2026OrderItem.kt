/*
 * Draws one order as a rounded, bordered card in a lazy list. It reads the order from the list by
 * index and hands the order and both callbacks to OrderCardContent, which builds what goes inside
 * the card.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One order card at [i] in [items].
 */
@Composable
internal fun LazyItemScope.MyServicesTab2026OrderItem(
    i: Int,
    items: List<UserOrderItem>,
    onCheckOrderStatus: (Int) -> Unit,
    onAttachCodeClick: (UserOrderItem) -> Unit
) {
    // Indexing throws if i is outside items, so callers must pass an index within the list's
    // bounds.
    val order = items[i]
    // The border color is drawn at 0.4 alpha, so it shows at 40% opacity over the card's dark
    // container.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF171B26)
        ),
        border = BorderStroke(
            1.dp,
            Color(0xFFF59E0B).copy(alpha = 0.4f)
        )
    ) {
        // OrderCardContent(...) yields a callable that is then invoked with the card's ColumnScope
        // receiver, this, which places the built content inside the card.
        OrderCardContent(
            order,
            onCheckOrderStatus,
            onAttachCodeClick
        )(this)
    }
}
