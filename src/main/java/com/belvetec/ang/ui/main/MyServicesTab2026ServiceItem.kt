/*
 * Draws one user service as a card in a lazy list. It takes the service at index i and passes it,
 * with the connect callback, to MyServicesTab2026ServiceCardContent, using a larger corner radius
 * and an opaque border.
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
 * One service card at [i] in [items].
 */
@Composable
internal fun LazyItemScope.MyServicesTab2026ServiceItem(
    i: Int,
    items: List<UserServiceItem>,
    onConnectToService: (String) -> Unit
) {
    // Throws if i is outside items, so the index must lie within the list's bounds.
    val service = items[i]
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF131722)
        ),
        border = BorderStroke(
            1.dp,
            Color(0xFF222938)
        )
    ) {
        // The content is called directly inside the Card lambda and gets only the service and the
        // callback, which receives a String.
        MyServicesTab2026ServiceCardContent(
            service = service,
            onConnectToService = onConnectToService
        )
    }
}
