/*
 * Keeps subscriptions and their server lists as Gson JSON strings in SharedPreferences. There is
 * one list under "subscriptions", one list per subscription under "servers_" plus its guid, and
 * the selected server guid on its own. Every read parses the stored string again, so no state is
 * held in memory besides the preferences.
 */
package com.belvetec.ang.handler

import android.content.SharedPreferences
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import java.util.UUID

/**
 * The subscriptions, their servers in order and the selected server, kept as JSON in SharedPreferences.
 */
class DataSource(private val prefs: SharedPreferences) {
    private val gson = Gson()

    fun getSubscriptions(): List<SubscriptionCache> = read("subscriptions", Array<SubscriptionCache>::class.java)

    /**
     * A missing key gives an empty list, so an unknown subId reads as a subscription with no
     * servers.
     */
    fun getServers(subId: String): List<ServersCache> = read("servers_$subId", Array<ServersCache>::class.java)

    /**
     * Walks the subscriptions in turn, parsing each one's list, and returns the first server whose
     * guid matches, or null when none does.
     */
    fun getServer(guid: String): ServersCache? =
        getSubscriptions().firstNotNullOfOrNull { sub -> getServers(sub.guid).firstOrNull { it.guid == guid } }

    fun saveServers(subId: String, servers: List<ServersCache>) {
        prefs.edit().putString("servers_$subId", gson.toJson(servers)).apply()
    }

    fun getSelectServer(): String? = prefs.getString("selected_server", null)

    fun setSelectServer(guid: String) {
        prefs.edit().putString("selected_server", guid).apply()
    }

    /**
     * Stores the subscription with one server a (name, link) pair, replacing an earlier import of
     * the same URL; returns the stored servers.
     */
    fun saveSubscription(item: SubscriptionItem, links: List<Pair<String, String>>): List<ServersCache> {
        val subs = getSubscriptions()
        // Reusing the guid of a stored subscription with the same URL makes the new servers
        // overwrite that subscription's list instead of adding a second copy.
        val guid = subs.firstOrNull { it.subscription.url == item.url }?.guid ?: UUID.randomUUID().toString()
        // Each import gives every server a fresh guid, so guids from an earlier import of the same
        // URL no longer resolve through getServer.
        val servers = links.map { (name, link) -> ServersCache(UUID.randomUUID().toString(), guid, name, link) }
        // Both keys go through one editor, so one apply commits the subscription and its servers
        // together; the subscription also moves to the end of the list.
        prefs.edit()
            .putString("subscriptions", gson.toJson(subs.filter { it.guid != guid } + SubscriptionCache(guid, item)))
            .putString("servers_$guid", gson.toJson(servers))
            .apply()
        return servers
    }

    private fun <T> read(key: String, type: Class<Array<T>>): List<T> =
        prefs.getString(key, null)?.let { gson.fromJson(it, type).toList() } ?: emptyList()
}
