/*
 * Sign-in tests run through the app's sheet against the portal. They check that registering
 * survives an activity restart, that a wrong password shows the portal's own refusal, that a blank
 * quick-login phone is stopped with a message, and that a second trial request is refused.
 */
package com.belvetec.ang.ui.main

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountsTest : AppTest() {
    /**
     * Creates reza directly on the portal with no token, so the app itself stays signed out.
     */
    private fun seedUser() = call(
        "/api/portal/auth/register",
        JsonObject().apply {
            addProperty("username", "reza")
            addProperty("password", "pw1")
            addProperty("phone", "0935")
        },
        null
    )

    @Test
    fun registerAndRestartStaysSignedIn() {
        register("mina")
        assertTrue(shown("mina"))
        // Recreating the activity checks the kept session: the name comes back and the
        // create-account button does not.
        rule.activityRule.scenario.recreate()
        waitFor("mina")
        assertFalse(shown("ساخت حساب"))
    }

    @Test
    fun loginShowsThePortalsRefusalThenSignsIn() {
        seedUser()
        type("نام کاربری", "reza")
        type("رمز عبور", "bad")
        click("ورود به حساب")
        // The portal's detail text is expected to reach the screen unchanged.
        waitFor("Wrong password")
        rule.onNodeWithText("رمز عبور").performTextClearance()
        // The portal here trims fields, so " pw1 " matches either way.
        type("رمز عبور", " pw1 ")
        click("ورود به حساب")
        waitFor("داشبورد")
        assertTrue(shown("reza"))
    }

    @Test
    fun quickLoginSendsNothingForABlankPhone() {
        seedUser()
        click("ورود سریع")
        type("شماره موبایل", "   ")
        click("ورود با شماره")
        // The fixed sleep gives any request a chance to finish before the message is checked.
        Thread.sleep(500)
        rule.waitForIdle()
        assertTrue(shown("لطفاً همه فیلدها را پر کنید"))
        type("شماره موبایل", "0935")
        click("ورود با شماره")
        waitFor("داشبورد")
        assertTrue(shown("reza"))
    }

    @Test
    fun trialConnectsOnceAndThePortalRefusesASecond() {
        register("nima")
        click("دریافت تست رایگان")
        waitFor("متصل به Trial 1")
        waitUntilGone("دریافت تست رایگان")
        // Both values are taken on the test thread, before the coroutine starts.
        val (authToken, context) = token to rule.activity
        // The second trial goes straight through requestTrial; the portal answers 403, and its
        // detail must show as a toast.
        CoroutineScope(Dispatchers.IO).launch { requestTrial(authToken, context) {} }
        waitForToast("The free trial was already used")
    }
}
