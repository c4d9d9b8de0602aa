/*
 * Links a cart item ID to a current price that may be null.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroRevalidatedPrice(
    val cartItemID: String,
    val currentPrice: Double?,
)
