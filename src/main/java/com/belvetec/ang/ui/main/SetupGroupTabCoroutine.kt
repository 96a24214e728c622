/*
 * Builds the group tabs from the data source's subscriptions. It prunes per-group state for
 * removed groups, publishes the groups and selection, loads the selected group, then preloads the
 * others in order outward from it. initialPageReady is completed after the first group is shown,
 * or in finally when a run is empty, fails or is cancelled.
 */
package com.belvetec.ang.ui.main

import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.handler.SubscriptionInfoParser
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Sets up group tabs, loads the selected group and starts preloading the others.
 */
internal suspend fun MainViewModel.setupGroupTabCoroutine(forceRefresh: Boolean) {
    try {
        if (forceRefresh) {
            // Clearing under cacheMutex makes the loadGroup call below bypass earlier cached
            // entries.
            cacheMutex.withLock { groupDataCache.clear() }
        }

        val subscriptions = dataSource.getSubscriptions()
        val groupsWithNames = subscriptions.map {
            GroupMapItem(it.guid, it.subscription.remarks, it.subscription.usageInfo?.let { info ->
                SubscriptionInfoParser.withWebPageFallback(info, it.subscription.url)
            })
        }

        // Compute the selected group.
        val target = resolveSelectedGroup(groupsWithNames)

        val currentIds = groupsWithNames.map { it.id }.toHashSet()
        // Drops flows and mutexes keyed by groups that no longer exist, so these maps shrink with
        // the subscription list.
        groupUiFlows.keys.removeAll { it !in currentIds }
        groupServerFlows.keys.removeAll { it !in currentIds }
        groupLoadMutexes.keys.removeAll { it !in currentIds }

        // Single CAS update: publishes the groups, the selected group and the selected server in one step.
        _uiState.update { it.copy(groups = groupsWithNames, selectedGroupId = target, dataSource.getSelectServer()) }

        groupsWithNames.forEach { mutableServerGroupState(it.id) }

        // With no groups there is nothing to load or preload; finally still completes
        // initialPageReady.
        if (groupsWithNames.isEmpty()) {
            cacheMutex.withLock { groupDataCache.clear() }
            return
        }

        val targetData = loadGroup(target, forceRefresh)
        updateGroupUi(target, targetData)
        if (!initialPageReady.isCompleted) initialPageReady.complete(Unit)
        // If the target is not in the list, indexOfFirst gives -1, which coerceAtLeast turns into
        // 0, so preloading starts from the first group.
        val targetIndex = groupsWithNames.indexOfFirst { it.id == target }.coerceAtLeast(0)
        val order = radialPreloadOrder(groupsWithNames, targetIndex)
        preloadJob = viewModelScope.launch(preloadDispatcher) {
            preloadGroupTabs(order, forceRefresh)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than logged, so the coroutine still cancels.
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.example.vpnclient", "Failed to set up group tabs", e)
    } finally {
        if (!initialPageReady.isCompleted) initialPageReady.complete(Unit)
    }
}
