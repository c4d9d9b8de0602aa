/*
 * Keeps a Cart in sync with a CartStore. Construction reads and decodes the stored JSON once, and
 * reads go straight to the cart. Each change is applied to the cart first, then the whole item
 * list is re-encoded and written back, replacing the stored value.
 */
package ru.rallerel.core.cart

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.rallerel.core.offers.SupplierOffer

class PersistentCart(
    private val store: CartStore,
    private val json: Json = Json,
) {
    /**
     * Decoded only here, so later outside changes to the store are not picked up.
     */
    private val cart: Cart = Cart(decodeItems(store.read()))

    val items: List<CartItem>
        get() = cart.items

    val totalItemCount: Int
        get() = cart.totalItemCount

    val groups: List<SupplierCartGroup>
        get() = cart.groups

    fun contains(offer: SupplierOffer): Boolean {
        return cart.contains(offer)
    }

    fun add(offer: SupplierOffer, addedAtEpochMillis: Long): Boolean {
        val added = cart.add(offer, addedAtEpochMillis)
        // Saves only when the cart reports the add as a change.
        if (added) {
            save()
        }
        return added
    }

    fun remove(id: String) {
        cart.remove(id)
        save()
    }

    fun setQuantity(id: String, quantity: Int) {
        cart.setQuantity(id, quantity)
        save()
    }

    fun increment(id: String) {
        cart.increment(id)
        save()
    }

    fun decrement(id: String) {
        cart.decrement(id)
        save()
    }

    fun removeSupplier(supplierID: String) {
        cart.removeSupplier(supplierID)
        save()
    }

    private fun save() {
        store.write(json.encodeToString(cart.items))
    }

    /**
     * Null or undecodable stored text both yield an empty cart, so bad data never throws from the
     * constructor. The next save overwrites it.
     */
    private fun decodeItems(value: String?): List<CartItem> {
        return value?.let {
            try {
                json.decodeFromString<List<CartItem>>(it)
            } catch (_: Exception) {
                emptyList()
            }
        } ?: emptyList()
    }

    companion object {
        const val STORAGE_KEY: String = "RalleRel.Cart.v1"
    }
}
