/*
 * Models the results that search tasks send over a channel: an indexed standard-supplier result or
 * a portal result, each carrying offers or a failure.
 */
package ru.rallerel.android

import ru.rallerel.core.application.SupplierSearchFailure
import ru.rallerel.core.offers.SupplierOffer

internal sealed interface AndroidSearchEvent {
    /**
     * index tells the receiver which supplier produced these offers.
     */
    data class Standard(
        val index: Int,
        val offers: List<SupplierOffer>,
        val failure: SupplierSearchFailure?,
    ) : AndroidSearchEvent

    data class Portal(
        val offers: List<SupplierOffer>,
        val failure: SupplierSearchFailure?,
    ) : AndroidSearchEvent
}
