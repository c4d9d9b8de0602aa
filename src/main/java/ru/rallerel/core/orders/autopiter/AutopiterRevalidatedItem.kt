/*
 * Bundles a cart line with its revalidation state, matched live offer (null for Unavailable from
 * the revalidator) and difference messages.
 */
package ru.rallerel.core.orders.autopiter

import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.suppliers.autopiter.AutopiterPriceItem

data class AutopiterRevalidatedItem(
    val cartItem: CartItem,
    val state: AutopiterRevalidationState,
    val currentOffer: AutopiterPriceItem?,
    val changes: List<String>
) {
    val id: String get() = cartItem.id
}
