/*
 * Pairs a supplier offer with an item ID, which may be null.
 */
package ru.rallerel.core.suppliers.tradesoft

import ru.rallerel.core.offers.SupplierOffer

data class AutoligaPreOrderOffer(
    val offer: SupplierOffer,
    val itemID: String?,
)
