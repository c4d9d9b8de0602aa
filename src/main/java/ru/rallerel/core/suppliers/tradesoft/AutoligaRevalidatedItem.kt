/*
 * Records the result of rechecking one cart item: its state, current offer, item ID and change
 * notes.
 */
package ru.rallerel.core.suppliers.tradesoft

import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.offers.SupplierOffer

data class AutoligaRevalidatedItem(
    val cartItem: CartItem,
    val state: AutoligaRevalidationState,
    val currentOffer: SupplierOffer?,
    val itemID: String?,
    val changes: List<String>,
) {
    /**
     * Always returns the wrapped cart item's id.
     */
    val id: String
        get() = cartItem.id
}
