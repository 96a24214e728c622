/*
 * Turns a subscription usage header into a SubscriptionInfo, and fills in a page URL when none was
 * given.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.SubscriptionInfo

object SubscriptionInfoParser {
    /**
     * Reads a "subscription-userinfo" header ("upload=…; download=…; total=…; expire=…"); a missing
     * header gives null and a missing or unreadable number counts as 0.
     */
    fun parse(header: String?): SubscriptionInfo? {
        if (header.isNullOrBlank()) return null
        // Example: "upload=10; total=x" gives upload 10 and total 0, and a part without "=" reads
        // as 0; with a duplicate key, the later one wins.
        val values = header.split(';').associate {
            it.substringBefore('=').trim() to (it.substringAfter('=', "").trim().toLongOrNull() ?: 0L)
        }
        return SubscriptionInfo(values["upload"] ?: 0L, values["download"] ?: 0L, values["total"] ?: 0L, values["expire"] ?: 0L)
    }

    /**
     * parse always leaves webPageUrl null, so its result always takes the url here.
     */
    fun withWebPageFallback(info: SubscriptionInfo, url: String): SubscriptionInfo =
        if (info.webPageUrl.isNullOrBlank()) info.copy(webPageUrl = url) else info
}
