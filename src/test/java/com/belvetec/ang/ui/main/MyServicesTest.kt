/*
 * Tests the my-services tab against a portal seeded through its API. Services show usage and
 * expiry, attaching a tracking code moves an order to awaiting approval, and checking an approved
 * order connects to its first server.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MyServicesTest : AppTest() {
    /** Two approved services (orders 1 and 2), order 3 awaiting payment and order 4 awaiting approval. */
    private fun openMyServices() {
        register("hadi")
        // The portal numbers orders from 1 in creation order. Plans 1 and 3 become approved orders
        // 1 and 2, plan 2 becomes order 3, and plan 4 becomes order 4, which gets a code.
        listOf(1, 3).forEach { staff(order(it), "approve") }
        order(2)
        call("/api/portal/my/order/${order(4)}/submit-code", JsonObject().apply { addProperty("transaction_code", "TX-0") })
        click("سرویس\u200cهای من")
        // The pending label shows once the orders have loaded.
        waitFor("در انتظار واریز 🟠")
    }

    @Test
    fun listsServicesAndOrdersAndAttachesACode() {
        openMyServices()
        // Built the same way as the card's date, since one of the plans lasts 30 days.
        val inThirtyDays = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + 30 * 86_400_000L))
        assertTrue(shown("مصرف: 0.0 از 30.0 گیگابایت"))
        assertTrue(shown("مصرف: 0.0 از 100.0 گیگابایت"))
        assertTrue(shown("انقضا: $inThirtyDays"))
        assertTrue(shown("در انتظار تایید مدیریت 🟡"))
        // Only order 3 offers the attach button, because order 4 already has its code.
        rule.onAllNodesWithText("ثبت کد پیگیری").assertCountEquals(1)
        click("ثبت کد پیگیری")
        type("کد پیگیری واریز", "  ")
        click("ارسال کد")
        waitForToast("کد پیگیری را وارد کنید")
        // The blank code changed nothing on the portal.
        assertEquals("pending", call("/api/portal/order/3/status")["status"].asString)
        type("کد پیگیری واریز", "TX-9")
        click("ارسال کد")
        // After submitting, the sheet closes and the reload shows both orders awaiting approval.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("در انتظار تایید مدیریت 🟡").fetchSemanticsNodes().size == 2 }
        assertEquals("awaiting_approval", call("/api/portal/order/3/status")["status"].asString)
    }

    @Test
    fun checkingAnOrderTellsItsStatusAndConnectsOnceApproved() {
        openMyServices()
        // Index 0 is order 3, the first open order listed.
        rule.onAllNodesWithText("استعلام وضعیت")[0].performClick()
        waitForToast("سفارش هنوز در انتظار پرداخت است")
        staff(3, "approve")
        rule.onAllNodesWithText("استعلام وضعیت")[0].performClick()
        waitForToast("تایید شد! اشتراک شما فعال گردید")
        // Order 3 is plan 2, so the approval adds a 60 GB service, and its first server, named by
        // its plan title plus " 1", gets connected.
        waitFor("مصرف: 0.0 از 60.0 گیگابایت")
        rule.waitUntil(10_000) { viewModel.vpn.connectedGuid.value != null }
        assertEquals("نقره\u200cای 1", viewModel.dataSource.getServer(viewModel.vpn.connectedGuid.value!!)?.remarks)
    }
}
