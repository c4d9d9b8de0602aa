/*
 * Tests PersistentCart over an in-memory CartStore that counts writes. The tests cover single
 * adds, the quantity range, grouping by supplier, totals, and reloading. A new PersistentCart on
 * the same Store reads back the saved text, which is how the tests model a restart.
 */
package ru.rallerel.core.cart

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rallerel.core.application.offer

class PersistentCartTest {
    private class Store(var value: String? = null) : CartStore {
        /**
         * Counting writes shows that a refused add saves nothing.
         */
        var writes = 0
        override fun read() = value
        override fun write(value: String) { this.value = value; writes++ }
    }

    @Test
    fun addedOnceAndQuantityBetweenOneAndStock() {
        val store = Store()
        val cart = PersistentCart(store)
        val capped = offer("autoeuro", "1", stock = 3)
        assertTrue(cart.add(capped, 1L))
        cart.increment(capped.id)
        // A second add of the same offer returns false and keeps the quantity of 2 set by the
        // increment. Two writes, one for the add and one for the increment, show the refused add
        // did not save.
        assertFalse(cart.add(capped, 2L))
        assertEquals(2, cart.items.single().quantity)
        assertEquals(2, store.writes)
        // Quantity is capped at stock 3: setting 5 and then incrementing still gives 3.
        cart.setQuantity(capped.id, 5)
        cart.increment(capped.id)
        assertEquals(3, cart.items.single().quantity)
        // Values below one clamp to 1, and decrement cannot go lower.
        cart.setQuantity(capped.id, -2)
        cart.decrement(capped.id)
        assertEquals(1, cart.items.single().quantity)
        // Stock 0 still allows the floor quantity of 1, so setting 4 gives 1. Null stock sets no
        // upper bound, so 1000 is kept. Ids take the form supplier|key.
        cart.add(offer("autoeuro", "2", stock = 0), 3L)
        cart.add(offer("autoeuro", "3", stock = null), 4L)
        cart.setQuantity("autoeuro|2", 4)
        cart.setQuantity("autoeuro|3", 1000)
        assertEquals(listOf(1, 1, 1000), cart.items.map { it.quantity })
    }

    @Test
    fun groupsTotalsAndStorageSurviveRestart() {
        val store = Store()
        val cart = PersistentCart(store)
        cart.add(offer("b", "1", brand = "MANN", price = "250").copy(supplierName = "Autopiter"), 1L)
        cart.add(offer("b", "2", brand = "BOSCH", article = "Z", price = "10"), 2L)
        cart.add(offer("b", "3", brand = "BOSCH", article = "A", price = "1.5"), 3L)
        cart.add(offer("A", "1", price = "5").copy(supplierName = "autoeuro"), 4L)
        cart.setQuantity("b|1", 3)

        val restarted = PersistentCart(store)
        // Names sort ignoring case.
        assertEquals(listOf("A", "b"), restarted.groups.map { it.supplierID })
        val group = restarted.groups[1]
        assertEquals(listOf("b|3", "b|2", "b|1"), group.items.map { it.id })
        // The total is price times quantity: 250×3 + 10 + 1.5 = 761.5. itemCount sums quantities,
        // 3+1+1 = 5, and adding A|1's 1 gives the cart-wide 6.
        assertEquals(761.5, group.total, 0.0)
        assertEquals(5, group.itemCount)
        assertEquals(6, restarted.totalItemCount)
        // The removals are saved too, so a third cart on the same store loads empty.
        restarted.removeSupplier("b")
        restarted.remove("A|1")
        assertTrue(PersistentCart(store).items.isEmpty())

        // Malformed JSON, an entry of the wrong shape, and no saved value all load as an empty
        // cart instead of throwing.
        for (corrupt in listOf("{bad", "[{\"id\":1}]", null)) assertTrue(PersistentCart(Store(corrupt)).items.isEmpty())
    }
}
