/*
 * Base class for the UI tests. Each test instance starts its own portal on a free local port and
 * points portal.base at it before the rule launches MainActivity, so tests share no accounts or
 * orders. The helpers find nodes by exact text, wait up to ten seconds for text or toasts, and
 * call the portal directly as the user or as staff.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.stubs.PortalStandIn
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Starts the app against a fresh portal stand-in; a tall screen keeps every list item composed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
abstract class AppTest {
    /**
     * Field initializers run when JUnit builds the instance, before the rule starts the activity,
     * so the app reads the new base.
     */
    val portal = PortalStandIn(File("stubs/portal-sample.json")).start().also { System.setProperty("portal.base", it.base) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read from the activity's ViewModelProvider on each access.
     */
    val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @After
    fun stopPortal() = portal.stop()

    /**
     * Counts all matches, so finding several or none never throws; substring false means a
     * whole-text match.
     */
    fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws on timeout, which fails the test.
     */
    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) { shown(text, substring) }

    fun waitUntilGone(text: String) = rule.waitUntil(10_000) { !shown(text) }

    /**
     * waitForIdle inside the loop lets queued toasts post. Only the latest toast is checked, so a
     * test that expects the same text twice resets ShadowToast in between.
     */
    fun waitForToast(text: String) = rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /**
     * onNodeWithText needs exactly one match and fails on none or several.
     */
    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Text input adds to what the field already holds, so clear the field first to replace its
     * text.
     */
    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)

    /** Registers through the sign-in sheet and waits for the dashboard. */
    fun register(name: String, phone: String = "09120000000") {
        click("ثبت\u200cنام")
        type("نام کاربری", name)
        type("رمز عبور", "secret")
        type("شماره موبایل", phone)
        click("ساخت حساب")
        waitFor("داشبورد")
    }

    /**
     * The token the app kept in the "portal" prefs; !! fails the test when no one is signed in.
     */
    val token get() = rule.activity.getSharedPreferences("portal", Context.MODE_PRIVATE).getString("token", null)!!

    /** Calls the portal as the signed-in user (or as its staff) and returns the reply. */
    fun call(path: String, body: JsonObject? = null, auth: String? = token): JsonObject {
        val request = Request.Builder().url(portal.base + path)
        // A null auth sends no header, as the staff and seed calls do.
        auth?.let { request.addHeader("Authorization", "Bearer $it") }
        // A body makes the request a POST with JSON; otherwise it is a GET.
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
        // The reply is parsed whatever its status, so errors come back as their JSON too.
        return OkHttpClient().newCall(request.build()).execute().use { Gson().fromJson(it.body!!.string(), JsonObject::class.java) }
    }

    /**
     * Orders the plan as the signed-in user and returns the new order id.
     */
    fun order(planId: Int): Int = call("/api/portal/my/order", JsonObject().apply { addProperty("plan_id", planId) })["order_id"].asInt

    fun staff(orderId: Int, verdict: String) = call("/admin/order/$orderId/$verdict", JsonObject(), null)
}
