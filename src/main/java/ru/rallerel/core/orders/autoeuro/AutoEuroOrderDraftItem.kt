/*
 * An order line whose id just returns offer_key, so lines with equal keys share an id.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroOrderDraftItem(
    val offer_key: String,
    val quantity: Int,
    val price: Double,
    val comment: String
) {
    val id: String get() = offer_key
}
