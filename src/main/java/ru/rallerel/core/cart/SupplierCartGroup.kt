/*
 * Groups cart items by supplier. total sums each item's totalPrice, and itemCount sums quantities
 * rather than counting items.
 */
package ru.rallerel.core.cart

data class SupplierCartGroup(
    val supplierID: String,
    val supplierName: String,
    val items: List<CartItem>,
) {
    val id: String
        get() = supplierID

    val total: Double
        get() = items.sumOf { it.totalPrice }

    val itemCount: Int
        get() = items.sumOf { it.quantity }
}
