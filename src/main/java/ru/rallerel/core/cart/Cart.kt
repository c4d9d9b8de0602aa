/*
 * Keeps a mutable list of cart items and exposes read-only snapshots, a total quantity and
 * per-supplier groups computed on each read. Most operations find an item by its id, and increment
 * and decrement go through setQuantity so each change is clamped the same way.
 */
package ru.rallerel.core.cart

import ru.rallerel.core.offers.SupplierOffer

class Cart(initialItems: List<CartItem> = emptyList()) {
    private val mutableItems: MutableList<CartItem> = initialItems.toMutableList()

    /**
     * Returns a copy, so callers cannot change the cart through this list.
     */
    val items: List<CartItem>
        get() = mutableItems.toList()

    val totalItemCount: Int
        get() = mutableItems.sumOf { it.quantity }

    /**
     * Within a supplier, items are ordered by brand, then article. Suppliers are ordered by name,
     * ignoring case.
     */
    val groups: List<SupplierCartGroup>
        get() = mutableItems
            .groupBy { it.supplierID }
            .mapNotNull { (supplierID, items) ->
                val first = items.firstOrNull() ?: return@mapNotNull null
                SupplierCartGroup(
                    supplierID = supplierID,
                    supplierName = first.supplierName,
                    items = items.sortedWith(compareBy({ it.brand }, { it.article }))
                )
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.supplierName })

    fun contains(offer: SupplierOffer): Boolean =
        mutableItems.any { it.id == offer.id }

    fun add(offer: SupplierOffer, addedAtEpochMillis: Long): Boolean {
        val item = CartItem.supplierOffer(offer, addedAtEpochMillis)
        // A duplicate id is rejected with false, and the existing item's quantity is left
        // unchanged.
        if (mutableItems.any { it.id == item.id }) return false
        mutableItems.add(item)
        return true
    }

    fun remove(id: String) {
        mutableItems.removeAll { it.id == id }
    }

    // Clamps the quantity to at least 1 and at most the available stock, if known.
    fun setQuantity(id: String, quantity: Int) {
        val item = mutableItems.firstOrNull { it.id == id } ?: return
        // Stock 0 still gives a limit of 1. With stock 3, a request of 10 becomes 3. Null stock
        // leaves only the lower bound.
        val limit = maxOf(1, item.availableQuantity ?: Int.MAX_VALUE)
        item.quantity = minOf(maxOf(quantity, 1), limit)
    }

    fun increment(id: String) {
        val item = mutableItems.firstOrNull { it.id == id } ?: return
        setQuantity(id, item.quantity + 1)
    }

    fun decrement(id: String) {
        val item = mutableItems.firstOrNull { it.id == id } ?: return
        // Stops at 1 instead of removing the item; only remove or removeSupplier drop items.
        if (item.quantity <= 1) return
        setQuantity(id, item.quantity - 1)
    }

    fun removeSupplier(supplierID: String) {
        mutableItems.removeAll { it.supplierID == supplierID }
    }
}
