/*
 * Replaces the observable plans with the given list; returns false when that list is empty.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun loadPlans(plansList: SnapshotStateList<FastPlan>, list: List<FastPlan>): Boolean {
    plansList.clear()
    return plansList.addAll(list)
}
