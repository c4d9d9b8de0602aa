/*
 * Returns the Autoliga connection result unchanged, on whichever dispatcher the caller uses.
 */
package ru.rallerel.android

import ru.rallerel.core.suppliers.SupplierConnectionResult

internal suspend fun MainActivity.fetchAutoligaConnection(): SupplierConnectionResult {
    return applicationComposition.checkAutoligaConnection()
}
