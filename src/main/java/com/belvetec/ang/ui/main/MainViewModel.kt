/*
 * Holds the server groups and the selected server for the UI, and loads each group's servers from
 * DataSource. Group lists are read once per group and cached under cacheMutex. A per-group mutex
 * keeps two loads of the same group from reading the store at once. Each group publishes its
 * servers and a loaded flag through its own StateFlow, created on first use. Connect and
 * disconnect pass the selected server guid to vpn.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.handler.DataSource
import com.belvetec.ang.service.VpnStandIn
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGroupId: String = "",
    val selectedServer: String? = null
)

enum class MainAction { Connect, Disconnect, OpenDashboard }

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val dataSource = DataSource(application.getSharedPreferences("servers", Context.MODE_PRIVATE))
    val vpn = VpnStandIn()
    /**
     * Guards groupDataCache, a plain map that coroutines share.
     */
    internal val cacheMutex = Mutex()
    internal val groupDataCache = mutableMapOf<String, List<ServersCache>>()

    /** Per group: whether its servers are loaded, so the servers tab tells loading from empty. */
    internal val groupUiFlows = ConcurrentHashMap<String, MutableStateFlow<Boolean>>()
    internal val groupServerFlows = ConcurrentHashMap<String, MutableStateFlow<List<ServersCache>>>()
    internal val groupLoadMutexes = ConcurrentHashMap<String, Mutex>()
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState
    internal val initialPageReady = CompletableDeferred<Unit>()
    internal var preloadJob: Job? = null
    internal val preloadDispatcher = Dispatchers.IO

    /**
     * Starts the group setup on IO as soon as the view model exists.
     */
    init {
        setupGroupTab(forceRefresh = false)
    }

    fun setupGroupTab(forceRefresh: Boolean) {
        viewModelScope.launch(Dispatchers.IO) { setupGroupTabCoroutine(forceRefresh) }
    }

    /** The kept group when it still exists, else the selected server's group, else the first. */
    internal fun resolveSelectedGroup(groups: List<GroupMapItem>): String {
        val kept = _uiState.value.selectedGroupId
        // Example: groups A and B, no kept group, and a selected server in B give B; with no
        // selected server the result is A, and with no groups it is an empty string.
        if (groups.any { it.id == kept }) return kept
        val serverGroup = dataSource.getSelectServer()?.let { dataSource.getServer(it)?.subId }
        return (groups.firstOrNull { it.id == serverGroup } ?: groups.firstOrNull())?.id.orEmpty()
    }

    internal fun mutableServerGroupState(id: String) = groupServerFlows.getOrPut(id) { MutableStateFlow(emptyList()) }

    internal fun groupLoaded(id: String) = groupUiFlows.getOrPut(id) { MutableStateFlow(false) }

    /**
     * A second caller waiting on the group's mutex finds the list the first caller cached.
     * forceRefresh skips the cache read but still stores the fresh list.
     */
    internal suspend fun loadGroup(id: String, forceRefresh: Boolean): List<ServersCache> =
        groupLoadMutexes.getOrPut(id) { Mutex() }.withLock {
            val cached = if (forceRefresh) null else cacheMutex.withLock { groupDataCache[id] }
            cached ?: dataSource.getServers(id).also { cacheMutex.withLock { groupDataCache[id] = it } }
        }

    /**
     * Marks the group loaded even for an empty list, which is what tells empty apart from still
     * loading.
     */
    internal fun updateGroupUi(id: String, data: List<ServersCache>) {
        mutableServerGroupState(id).value = data
        groupLoaded(id).value = true
    }

    /** The other tabs by distance from targetIndex: next, previous, two on, two back, … */
    internal fun radialPreloadOrder(groups: List<GroupMapItem>, targetIndex: Int): List<String> =
        (1 until groups.size).flatMap { listOf(targetIndex + it, targetIndex - it) }
            .filter { it in groups.indices }
            .map { groups[it].id }

    /**
     * Loads the groups one after another in the given order, publishing each before starting the
     * next.
     */
    internal suspend fun preloadGroupTabs(order: List<String>, forceRefresh: Boolean) {
        order.forEach { updateGroupUi(it, loadGroup(it, forceRefresh)) }
    }

    /** Servers with a test result first, fastest first; the rest keep their order after them. */
    internal fun sortByTestResultsInternal() {
        // sortedBy is stable, so delays [null, 120, 80] become [80, 120, null] and untested
        // servers keep their relative order; each sorted list is written back.
        dataSource.getSubscriptions().forEach { sub ->
            dataSource.saveServers(sub.guid, dataSource.getServers(sub.guid).sortedBy { it.testDelayMillis ?: Long.MAX_VALUE })
        }
    }

    internal fun toastError(resId: Int) {
        viewModelScope.launch(Dispatchers.Main) { Toast.makeText(getApplication(), resId, Toast.LENGTH_SHORT).show() }
    }

    fun selectGroup(id: String) {
        _uiState.update { it.copy(selectedGroupId = id) }
    }

    fun selectServer(guid: String) {
        dataSource.setSelectServer(guid)
        // The selected group follows the server; an unknown guid keeps the current group.
        _uiState.update { it.copy(selectedServer = guid, selectedGroupId = dataSource.getServer(guid)?.subId ?: it.selectedGroupId) }
    }

    fun connect() {
        // Nothing happens when no server is selected.
        dataSource.getSelectServer()?.let { vpn.connect(it) }
    }

    fun disconnect() = vpn.disconnect()
}
