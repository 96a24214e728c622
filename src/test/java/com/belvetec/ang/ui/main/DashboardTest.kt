/*
 * Stores one server directly and selects it, then checks that the dashboard button connects to it,
 * with connectedGuid holding its guid, and that disconnecting clears connectedGuid.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.SubscriptionItem
import org.junit.Assert.assertEquals
import org.junit.Test

class DashboardTest : AppTest() {
    @Test
    fun buttonConnectsAndDisconnects() {
        register("sara")
        val servers = viewModel.dataSource.saveSubscription(SubscriptionItem("Home", "http://sub.example/a"), listOf("Berlin" to "vless://a@b:1#Berlin"))
        // selectServer is called on the UI thread.
        rule.runOnUiThread { viewModel.selectServer(servers[0].guid) }
        click("اتصال")
        waitFor("متصل به Berlin")
        assertEquals(servers[0].guid, viewModel.vpn.connectedGuid.value)
        click("قطع اتصال")
        waitFor("قطع")
        assertEquals(null, viewModel.vpn.connectedGuid.value)
    }
}
