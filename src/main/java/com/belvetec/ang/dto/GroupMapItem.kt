package com.belvetec.ang.dto

import com.belvetec.ang.dto.entities.SubscriptionInfo

/**
 * One server group tab: the subscription's guid, its remarks and its usage info.
 */
data class GroupMapItem(val id: String, val remarks: String, val usageInfo: SubscriptionInfo?)
