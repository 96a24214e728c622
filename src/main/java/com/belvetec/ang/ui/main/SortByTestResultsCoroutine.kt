package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Sorts servers by their test results, then clears the group cache and rebuilds the tabs.
 */
internal suspend fun MainViewModel.sortByTestResultsCoroutine() {
    try {
        sortByTestResultsInternal()
        // Cleared after sorting so no cached group keeps its old order.
        cacheMutex.withLock {
            groupDataCache.clear()
        }
        setupGroupTab(forceRefresh = true)
    } catch (e: CancellationException) {
        // Rethrown so a cancelled sort is not shown to the user as a failure.
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.example.vpnclient", "Sort by test results failed", e)
        toastError(R.string.toast_failure)
    }
}
