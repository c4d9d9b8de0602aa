/*
 * Shows one search update in the status label and the results table, and ignores updates from an
 * older search run or an activity that is closing. While the table is being prepared, the label
 * shows the offer count. The show callback then replaces that text with one of three things: a
 * table-build failure, an in-progress count, or a final summary with the elapsed time and the
 * suppliers that did not respond.
 */
package ru.rallerel.android

import android.os.SystemClock

import ru.rallerel.core.application.SupplierSearchResult

internal fun MainActivity.showSearchResult(
    runId: Long,
    complete: Boolean,
    result: SupplierSearchResult,
    searchStartedAt: Long
) {
    // A run ID that no longer matches searchGeneration belongs to an earlier search, so its
    // results are dropped. The same check is repeated inside the callback because the state may
    // change before the table is built.
    if (runId != searchGeneration || isFinishing || isDestroyed) return
    waitingJob?.cancel()
    statusView.minHeight = dpSize(26)
    statusView.text = if (complete) {
        "Получено ${result.offers.size} предложений. Подготавливаем таблицу…"
    } else {
        "Уже получено ${result.offers.size} предложений. Поиск продолжается…"
    }
    // The callback reports whether the results table could be built.
    resultsView.show(result) { tableBuilt ->
        if (runId != searchGeneration || isFinishing || isDestroyed) return@show
        statusView.text = when {
            !tableBuilt -> "Предложения получены, но таблицу построить не удалось."
            !complete -> "Показано ${result.offers.size} предложений. Поиск продолжается…"
            else -> {
                // Integer division gives whole seconds, so 12 500 ms after the start shows as 12.
                val elapsedSeconds = (SystemClock.elapsedRealtime() - searchStartedAt) / 1000
                buildString {
                    append("Поиск завершён за $elapsedSeconds с: ${result.offers.size} предложений.")
                    if (result.failures.isNotEmpty()) {
                        append(" Не ответили: ")
                        // Known supplier IDs are matched without regard to case and shown under
                        // display names. Any other ID is shown as it is.
                        append(
                            result.failures.joinToString(", ") { failure ->
                                when (failure.supplierID.lowercase()) {
                                    "autoliga" -> "Автолига"
                                    "autopiter" -> "Автопитер"
                                    "autoeuro" -> "АвтоЕвро"
                                    else -> failure.supplierID
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
