/*
 * Draws one store plan card for a lazy list. It takes the plan at index from items and picks a tag
 * and accent colour from the plan's duration and traffic. It then draws the plan in a dark
 * bordered card through InAppStoreCardContent, which receives onBuyClick for the buy action.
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

@Suppress("ktlint:standard:backing-property-naming")
class InAppStoreTabItemContent(
    private val items: List<FastPlan>,
    private val onBuyClick: (FastPlan) -> Unit,
) {
    @Suppress("ktlint:compose:composable-naming")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val plan = items[index]

        // Plan category label and accent colour, chosen by duration and traffic
        val (tag, glowColor) = when {
            // This branch is checked first, so a plan with zero duration_days gets it even with
            // 100 GB of traffic.
            plan.duration_days == 0 -> "اعتباری بدون انقضا ♾️" to Color(0xFF8B5CF6)
            plan.traffic_gb >= 80 -> "خانوادگی و پرمصرف 👨\u200d👩\u200d👧" to Color(0xFFF59E0B)
            // The branches run top-down: a 70 GB plan fails the 80 check and matches here, while a
            // 50 GB plan reaches else.
            plan.traffic_gb >= 60 -> "حرفه\u200cای و استریم 🚀" to Color(0xFF38BDF8)
            else -> "پرفروش\u200cترین / روزمره ⭐" to Color(0xFF00D26A)
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF131722)),
            border = BorderStroke(1.dp, Color(0xFF222938)),
        ) {
            InAppStoreCardContent(plan = plan, glowColor = glowColor, tag = tag, onBuyClick = onBuyClick)
        }
    }
}
