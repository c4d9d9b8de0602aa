/*
 * Switches to the main dispatcher to pass a search result, with its run ID, refresh flag and start
 * time, to showSearchResult.
 */
package ru.rallerel.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rallerel.core.application.SupplierSearchResult

internal suspend fun MainActivity.searchResultCallback(
    runId: Long,
    result: SupplierSearchResult,
    isRefreshing: Boolean,
    searchStartedAt: Long,
) {
    withContext(Dispatchers.Main) { showSearchResult(runId, isRefreshing, result, searchStartedAt) }
}
