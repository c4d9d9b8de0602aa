package ru.rallerel.android

import ru.rallerel.core.suppliers.SupplierConnectionResult

/**
 * Runs on the caller's dispatcher; no switch to IO here.
 */
private suspend fun MainActivity.fetchAutoligaConnection(): SupplierConnectionResult {
    return applicationComposition.checkAutoligaConnection()
}
