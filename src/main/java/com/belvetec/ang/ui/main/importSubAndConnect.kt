/*
 * Runs the whole import on the IO dispatcher: download, base64 decode, split into links, then save
 * through the view model's data source, which returns the stored servers. Only after saving does
 * it switch to the main thread to touch view-model state and send actions, so selection, tabs and
 * connect all see the saved servers. Every failure along the way, an HTTP error status included,
 * lands in the one catch.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.widget.Toast
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.SubscriptionInfoParser
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the subscription at subUrl off the main thread and stores its servers (one share link a
 * line, named by the link's '#' part) under the matching service's title; then selects its first
 * server, rebuilds the group tabs and asks to connect. A failed fetch toasts and changes nothing.
 */
fun importSubAndConnect(
    userServices: List<UserServiceItem>,
    scope: CoroutineScope,
    mainViewModel: MainViewModel,
    isRunning: Boolean,
    onAction: (MainAction) -> Unit,
    subUrl: String,
    proceedToDashboardAfter: Boolean
) {
    val context = mainViewModel.getApplication<Application>()
    scope.launch(Dispatchers.IO) {
        try {
            // A new OkHttpClient is made per call, and execute blocks, which is why this runs on
            // IO.
            val response = OkHttpClient().newCall(Request.Builder().url(subUrl).build()).execute()
            // The body is read before the status check, so it is consumed and closed even when the
            // status then throws.
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // The MIME decoder accepts line breaks inside the base64. Only lines holding "://"
            // count as links, which drops blank lines.
            val links = String(Base64.getMimeDecoder().decode(body.trim()))
                .lines().map { it.trim() }.filter { it.contains("://") }
            // The name falls back to the URL's host when no service has this exact sub_url.
            val remarks = userServices.firstOrNull { it.sub_url == subUrl }?.plan_title ?: URI(subUrl).host
            val info = SubscriptionInfoParser.parse(response.header("subscription-userinfo"))
            // Each pair is (name, link). The name is the URL-decoded part after '#', or the whole
            // link when there is no '#', so "...#Gold%201" is named "Gold 1".
            val servers = mainViewModel.dataSource.saveSubscription(
                SubscriptionItem(remarks, subUrl, info),
                links.map { URLDecoder.decode(it.substringAfter('#', it), "UTF-8") to it }
            )
            withContext(Dispatchers.Main) {
                servers.firstOrNull()?.let { mainViewModel.selectServer(it.guid) }
                mainViewModel.setupGroupTab(forceRefresh = true)
                // isRunning is the value at the time of the call. When a connection is already
                // running, the first server is still selected but no connect is sent.
                if (!isRunning) onAction(MainAction.Connect)
                if (proceedToDashboardAfter) onAction(MainAction.OpenDashboard)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "خطا در دریافت اشتراک: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
