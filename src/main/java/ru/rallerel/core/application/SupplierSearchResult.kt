/*
 * Bundles the filtered search offers with the failures of the suppliers that errored.
 */
package ru.rallerel.core.application

import ru.rallerel.core.offers.SupplierOffer

data class SupplierSearchResult(
    val offers: List<SupplierOffer>,
    val failures: List<SupplierSearchFailure>,
)
