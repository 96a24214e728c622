/*
 * Draws the server screen from the view model's uiState: a scrollable row of tabs, one per group
 * with its name and usage, a button that sorts the shown group by test results, and that group's
 * servers with their delay. Tapping a tab or a row only calls the view model; the new selection
 * comes back through the collected state and redraws. The server list and its loaded flag come
 * from per-group flows, fetched for whichever group is selected.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvetec.ang.dto.entities.SubscriptionInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One tab per imported subscription with its usage, and the selected group's servers with their
 * last test results.
 */
@Composable
internal fun ServersTab2026(mainViewModel: MainViewModel) {
    val ui by mainViewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    if (ui.groups.isEmpty()) {
        Text("هنوز اشتراکی وارد نشده است", Modifier.padding(24.dp))
        return
    }
    // indexOfFirst gives -1 when selectedGroupId matches no group (for example when it is null),
    // so the first tab is taken instead. The empty check above keeps index 0 valid.
    val index = ui.groups.indexOfFirst { it.id == ui.selectedGroupId }.coerceAtLeast(0)
    val group = ui.groups[index]
    // Both flows are fetched for the current group id, so switching tabs starts collecting that
    // group's flows.
    val servers by mainViewModel.mutableServerGroupState(group.id).collectAsState()
    val loaded by mainViewModel.groupLoaded(group.id).collectAsState()
    Column {
        ScrollableTabRow(selectedTabIndex = index) {
            // Each label is the group name, plus a second line of usage when the group carries
            // usage info, e.g. "Home\n0.0 / 30.0 GB".
            ui.groups.forEach { g ->
                Tab(selected = g.id == group.id, onClick = { mainViewModel.selectGroup(g.id) }, text = {
                    Text(g.remarks + (g.usageInfo?.let { "\n" + usageText(it) } ?: ""))
                })
            }
        }
        // Sorting runs on the IO dispatcher in the composition's scope, so it is cancelled if the
        // tab leaves the composition. The reordered list arrives through the servers flow.
        OutlinedButton(onClick = { scope.launch(Dispatchers.IO) { mainViewModel.sortByTestResultsCoroutine() } }, Modifier.padding(12.dp)) {
            Text("مرتب\u200cسازی بر اساس نتیجه تست")
        }
        // The note sits above the list, which is still drawn with whatever the flow currently
        // holds.
        if (!loaded) Text("در حال بارگذاری…", Modifier.padding(12.dp))
        LazyColumn {
            // Rows are keyed by guid, so they keep their identity when sorting moves them.
            items(servers, key = { it.guid }) { srv ->
                val selected = srv.guid == ui.selectedServer
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = ServersTab2026SelectServerAction(mainViewModel::selectServer, srv)).padding(16.dp, 12.dp),
                    Arrangement.SpaceBetween
                ) {
                    // The selected server gets a check mark and green text.
                    Text((if (selected) "✓ " else "") + srv.remarks, color = if (selected) Color(0xFF00D26A) else Color.Unspecified)
                    // A server with no test result shows a dash.
                    Text(srv.testDelayMillis?.let { "$it ms" } ?: "—", color = Color(0xFF94A3B8))
                }
            }
        }
    }
}

/**
 * Used traffic is upload plus download. Both it and the total are bytes divided by 1024³, so a
 * total of 32212254720 shows as 30.0.
 */
private fun usageText(info: SubscriptionInfo): String {
    val gib = 1024.0 * 1024 * 1024
    return String.format(Locale.US, "%.1f / %.1f GB", (info.upload + info.download) / gib, info.total / gib)
}
