/*
 * Tests for the servers tab. Imported subscriptions become labelled group tabs, and a chosen
 * server survives into a new view model. Sorting by test results orders the list and stores it.
 * The view model's preload order and group resolution follow fixed rules.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ServersTest : AppTest() {
    /**
     * A new MainViewModel over the same application, waited on until its first page is ready, so
     * its state comes from storage and not from the running one.
     */
    private fun freshViewModel() = MainViewModel(rule.activity.application).also { runBlocking { it.initialPageReady.await() } }

    @Test
    fun importedSubscriptionsBecomeGroupTabsAndTheSelectionIsKept() {
        register("leila")
        listOf(1, 3).forEach { staff(order(it), "approve") }
        // i picks the bronze service first, then the gold one. The status still names bronze 1
        // after the second import because no connect is sent while one is running, though gold 1
        // becomes selected.
        repeat(2) { i ->
            click("سرویس\u200cهای من")
            waitFor("اتصال به این سرویس")
            rule.onAllNodesWithText("اتصال به این سرویس")[i].performClick()
            waitFor("متصل به برنزی 1")
        }
        click("سرورها")
        // Tab labels are the group name with its usage on a second line.
        waitFor("برنزی\n0.0 / 30.0 GB")
        waitFor("طلایی\n0.0 / 100.0 GB")
        waitFor("✓ طلایی 1")
        click("طلایی 2")
        waitFor("✓ طلایی 2")
        val kept = freshViewModel()
        assertEquals("طلایی 2", kept.dataSource.getServer(kept.uiState.value.selectedServer!!)?.remarks)
        assertEquals("طلایی", kept.uiState.value.groups.first { it.id == kept.uiState.value.selectedGroupId }.remarks)
    }

    @Test
    fun sortingPutsTestedServersFirstFastestFirst() {
        register("arash")
        val data = viewModel.dataSource
        val servers = data.saveSubscription(SubscriptionItem("Lab", "http://sub.example/lab"), listOf("A", "B", "C").map { it to "vless://x@y:1#$it" })
        // A is untested, B took 300 ms and C took 100 ms.
        data.saveServers(servers[0].subId, servers.zip(listOf(null, 300L, 100L)) { s, ms -> s.copy(testDelayMillis = ms) })
        // Data written straight to storage needs the tabs rebuilt before it shows.
        rule.runOnUiThread { viewModel.setupGroupTab(forceRefresh = true) }
        click("سرورها")
        waitFor("300 ms")
        click("مرتب\u200cسازی بر اساس نتیجه تست")
        // Tested servers come first, fastest first, and untested ones last; the same order is then
        // checked in storage.
        rule.waitUntil(10_000) { viewModel.mutableServerGroupState(servers[0].subId).value.map { it.remarks } == listOf("C", "B", "A") }
        assertEquals(listOf("C", "B", "A"), data.getServers(servers[0].subId).map { it.remarks })
    }

    @Test
    fun preloadRadiatesFromTheTargetAndTheSelectedGroupIsResolved() {
        val vm = freshViewModel()
        val groups = (0..4).map { GroupMapItem("g$it", "G$it", null) }
        // From index 2 the order alternates outward, right before left, giving 3, 1, 4, 0; the
        // target itself is left out.
        assertEquals(listOf("g3", "g1", "g4", "g0"), vm.radialPreloadOrder(groups, 2))
        assertEquals(listOf("g1", "g2", "g3", "g4"), vm.radialPreloadOrder(groups, 0))
        // With nothing selected, the first group is chosen.
        assertEquals("g0", vm.resolveSelectedGroup(groups))
        val server = vm.dataSource.saveSubscription(SubscriptionItem("S", "http://sub.example/s"), listOf("A" to "vless://a@b:1#A"))[0]
        vm.dataSource.setSelectServer(server.guid)
        // The group holding the selected server wins when it is in the list.
        assertEquals(server.subId, vm.resolveSelectedGroup(groups + GroupMapItem(server.subId, "S", null)))
        // A selectedGroupId that is set in the ui state and present in the list is returned.
        vm._uiState.update { it.copy(selectedGroupId = "g3") }
        assertEquals("g3", vm.resolveSelectedGroup(groups))
    }
}
