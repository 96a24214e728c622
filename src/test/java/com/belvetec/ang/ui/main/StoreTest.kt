/*
 * Store tests from plan list to approval. They cover plan tags and prices, a trimmed coupon
 * lowering the amount, an unknown coupon being refused, and the one-step order sending its code.
 * They also check that a tracking code already used elsewhere is refused in both flows.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class StoreTest : AppTest() {
    private fun openStore() {
        register("omid")
        click("فروشگاه")
        waitFor("خرید")
    }

    /**
     * plan is the zero-based index among the buy buttons, in the order the store lists plans.
     */
    private fun buy(plan: Int) {
        openStore()
        rule.onAllNodesWithText("خرید")[plan].performClick()
    }

    @Test
    fun plansShowTheTagOfTheirRule() {
        openStore()
        listOf(
            "اعتباری بدون انقضا ♾️",
            "خانوادگی و پرمصرف 👨\u200d👩\u200d👧",
            "حرفه\u200cای و استریم 🚀",
            "پرفروش\u200cترین / روزمره ⭐"
        ).forEach { assertTrue(it, shown(it)) }
        assertTrue(shown("400,000 تومان"))
    }

    @Test
    fun couponLowersTheAmountThenTheCodeAndApprovalConnect() {
        buy(0)
        waitFor("واریز به کارت 6037-0000-1111-2222", substring = true)
        // The spaces around the coupon are trimmed, and the amount then shown is the discounted
        // one the portal returns.
        type("کد تخفیف", " OFF20 ")
        click("ثبت سفارش")
        waitFor("مبلغ قابل پرداخت: 120,000 تومان")
        type("کد پیگیری واریز", "TX-1")
        click("ارسال کد پیگیری")
        waitFor("کد پیگیری ثبت شد؛ در انتظار تایید مدیریت")
        // A fresh portal makes the app's order number 1.
        assertEquals("awaiting_approval", call("/api/portal/order/1/status")["status"].asString)
        staff(1, "approve")
        // The app notices the approval itself and shows the toast, then connects to the plan's
        // first server.
        waitForToast("پرداخت شما تایید و اشتراک فعال شد")
        waitFor("متصل به برنزی 1")
    }

    @Test
    fun unknownCouponIsRefusedAndTheOneStepOrderSendsItsCode() {
        buy(1)
        type("کد تخفیف", "NOPE")
        click("ثبت سفارش")
        waitForToast("Unknown coupon code")
        // The field is found by the text it holds.
        rule.onNodeWithText("NOPE").performTextClearance()
        type("کد پیگیری واریز", "TX-2")
        click("ثبت سفارش و ارسال کد")
        waitFor("کد پیگیری ثبت شد؛ در انتظار تایید مدیریت")
        assertEquals("awaiting_approval", call("/api/portal/order/1/status")["status"].asString)
    }

    @Test
    fun aTrackingCodeThePortalRefusesIsNotTakenAsSent() {
        buy(2)
        // This order, made through the API, is number 1 and takes TX-1 first, so the app's order 2
        // gets a 409 for the same code.
        call("/api/portal/my/order/${order(1)}/submit-code", JsonObject().apply { addProperty("transaction_code", "TX-1") })
        type("کد پیگیری واریز", "TX-1")
        click("ثبت سفارش و ارسال کد")
        waitForToast("خطا در ثبت کد رهگیری")
        // Ordering without a code leads to the separate send-code step, which must refuse TX-1
        // too.
        click("ثبت سفارش")
        waitFor("ارسال کد پیگیری")
        // Reset so the earlier refusal toast can't satisfy the next wait.
        ShadowToast.reset()
        click("ارسال کد پیگیری")
        waitForToast("خطا در ثبت کد رهگیری")
        // The success line must not appear after either refusal.
        assertFalse(shown("کد پیگیری ثبت شد؛ در انتظار تایید مدیریت"))
    }
}
