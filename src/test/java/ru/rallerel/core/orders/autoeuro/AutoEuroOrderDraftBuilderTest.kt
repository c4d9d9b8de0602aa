/*
 * Tests AutoEuroOrderDraftBuilder.build, which turns cart items into an order preview for a payer
 * and a delivery. Only autoeuro items are kept, a revalidated price replaces the cart price where
 * one is given, and the first bad item stops the build with a typed AutoEuroOrderDraftException.
 */
package ru.rallerel.core.orders.autoeuro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.rallerel.core.cart.CartItem

class AutoEuroOrderDraftBuilderTest {
    private val payer = AutoEuroPayerReference("P1", "ИП Иванов")
    private val delivery = AutoEuroDeliveryReference("D1", "Челябинск")

    /**
     * The default key has surrounding spaces that the draft must trim. Item id i gives article
     * A-i, which the exceptions name.
     */
    private fun item(id: String, supplier: String = "autoeuro", key: String? = " K-$id ", price: Double = 100.0, qty: Int = 1) =
        CartItem(id, supplier, "", "", key, "MAHLE", "A-$id", "", price, "RUB", qty, null, null, null, null, 0)

    @Test
    fun previewTakesRevalidatedPricesAndDropsOtherSuppliers() {
        // Item 1 is revalidated to 150. Item 3's revalidated price is null, so its cart price of
        // 50 stays. Item 2 belongs to another supplier and is dropped.
        val preview = AutoEuroOrderDraftBuilder.build(
            listOf(item("1", price = 100.0, qty = 2), item("2", "autopiter"), item("3", price = 50.0, qty = 3)),
            listOf(AutoEuroRevalidatedPrice("1", 150.0), AutoEuroRevalidatedPrice("3", null)),
            payer, delivery,
        )
        assertEquals(listOf(AutoEuroOrderDraftItem("K-1", 2, 150.0, ""), AutoEuroOrderDraftItem("K-3", 3, 50.0, "")), preview.draft.stock_items)
        assertEquals(listOf("D1", "P1", "ИП Иванов", "Челябинск"), listOf(preview.draft.delivery_key, preview.draft.payer_key, preview.payerName, preview.deliveryName))
        // itemCount counts the two kept lines, and totalQuantity sums 2 + 3 = 5.
        assertEquals(listOf(2, 5), listOf(preview.itemCount, preview.totalQuantity))
        // The total uses the chosen prices: 150×2 + 50×3 = 450.
        assertEquals(450.0, preview.total, 1e-9)
    }

    @Test
    fun errorPathsNameTheFirstBadItem() {
        fun fails(vararg items: CartItem) =
            assertThrows(AutoEuroOrderDraftException::class.java) { AutoEuroOrderDraftBuilder.build(items.toList(), emptyList(), payer, delivery) }
        // A cart with no autoeuro items gives EmptyCart.
        assertEquals(AutoEuroOrderDraftException.EmptyCart, fails(item("1", "autopiter")))
        // A blank or null key gives MissingOfferKey with that item's article.
        assertEquals(AutoEuroOrderDraftException.MissingOfferKey("A-2"), fails(item("1"), item("2", key = "  ")))
        assertEquals(AutoEuroOrderDraftException.MissingOfferKey("A-1"), fails(item("1", key = null)))
        // Item 1's zero quantity is what gets reported, even though item 2 has no key.
        assertEquals(AutoEuroOrderDraftException.InvalidQuantity("A-1"), fails(item("1", qty = 0), item("2", key = null)))
        // A price of -0.01 is already InvalidPrice.
        assertEquals(AutoEuroOrderDraftException.InvalidPrice("A-1"), fails(item("1", price = -0.01)))
    }
}
