/*
 * Starts a search for an article and sends each intermediate result, tagged with the run ID and
 * start time, to searchResultCallback.
 */
package ru.rallerel.android

import ru.rallerel.core.application.SupplierSearchResult

internal suspend fun MainActivity.performSearchRequest(
    article: String,
    runId: Long,
    searchStartedAt: Long,
): SupplierSearchResult = applicationComposition.search(article) { result, isRefreshing -> searchResultCallback(runId, result, isRefreshing, searchStartedAt) }
