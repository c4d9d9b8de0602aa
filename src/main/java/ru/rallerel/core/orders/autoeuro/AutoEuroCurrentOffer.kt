/*
 * Carries one offer's key, price, amount, delivery time and warehouse, each of which may be null.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroCurrentOffer(
    val offerKey: String?,
    val price: Double?,
    val amount: Int?,
    val deliveryTime: String?,
    val warehouse: String?
)
