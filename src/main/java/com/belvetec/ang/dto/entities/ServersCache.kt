/*
 * Plain records for subscriptions, their usage and their servers; DataSource turns them to and
 * from JSON with Gson, so the field names are the stored keys.
 */
package com.belvetec.ang.dto.entities

/**
 * One server of a subscription; testDelayMillis is its last test result, null when it has none.
 */
data class ServersCache(
    val guid: String,
    val subId: String,
    val remarks: String,
    val link: String,
    val testDelayMillis: Long? = null
)

data class SubscriptionItem(val remarks: String, val url: String, val usageInfo: SubscriptionInfo? = null)

/**
 * A subscription under its guid, the same guid that names its server list in DataSource.
 */
data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)

/**
 * Usage of a subscription in bytes; expire is in epoch seconds, 0 when it never expires.
 */
data class SubscriptionInfo(
    val upload: Long,
    val download: Long,
    val total: Long,
    val expire: Long,
    val webPageUrl: String? = null
)
