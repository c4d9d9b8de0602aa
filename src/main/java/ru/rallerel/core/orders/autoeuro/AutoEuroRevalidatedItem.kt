/*
 * Pairs a cart item with its recheck outcome. Current values come from the live offer, and the
 * price falls back to the cart unit price when the offer or its price is absent.
 */
package ru.rallerel.core.orders.autoeuro

import ru.rallerel.core.cart.CartItem

data class AutoEuroRevalidatedItem(
    val cartItem: CartItem,
    val state: AutoEuroRevalidationState,
    val currentOffer: AutoEuroCurrentOffer?,
    val changes: List<String>,
) {
    val id: String get() = cartItem.id
    val currentPrice: Double get() = currentOffer?.price ?: cartItem.unitPrice
    val currentAmount: Int? get() = currentOffer?.amount
    val currentDeliveryTime: String? get() = currentOffer?.deliveryTime
    val currentWarehouse: String? get() = currentOffer?.warehouse
}
