/*
 * Checks how AutoEuroOrderRevalidator sorts cart items against the current offers from a fake
 * source, and which Russian change texts it gives. Items from other suppliers are left out of the
 * result. Offer keys and delivery texts are trimmed before comparing, and an item with a blank key
 * fails the whole call.
 */
package ru.rallerel.core.orders.autoeuro

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.rallerel.core.cart.CartItem

class AutoEuroOrderRevalidatorTest {
    /**
     * Only delivery D1 and brand MAHLE get offers; the null price, stock and delivery fields drive
     * the "not returned" texts.
     */
    private val revalidator = AutoEuroOrderRevalidator(object : AutoEuroOffersSource {
        override suspend fun offers(brand: String, code: String, deliveryKey: String) =
            if (deliveryKey != "D1" || brand != "MAHLE") emptyList() else listOf(
                AutoEuroCurrentOffer("same", 100.004, 5, " 2 дн. ", "W"),
                AutoEuroCurrentOffer("moved", null, 1, null, "W"),
                AutoEuroCurrentOffer("stock", 100.0, null, "2 дн.", "W"),
                AutoEuroCurrentOffer("rest", 100.0, 7, "2 дн.", "W"),
            )
    })

    /**
     * The cart quantity is 2 and the remembered stock is 5, as the texts "в корзине 2 шт." and
     * "Остаток: 5 → 7" show.
     */
    private fun item(key: String?, supplier: String = "autoeuro", delivery: String? = "2 дн.", price: Double = 100.0) =
        CartItem("i", supplier, "", "", key, "MAHLE", "OC90", "", price, "RUB", 2, 5, null, delivery, null, 0)

    @Test
    fun statesAndChangeTexts() = runTest {
        // Six items in, five results out, because the autopiter item is dropped.
        val result = revalidator.revalidate(
            listOf(item(" same "), item("x", "autopiter"), item("moved", delivery = " "), item("stock"), item("rest", delivery = "4 дн.", price = 90.0), item("gone")),
            "D1",
        )
        // " same " matches "same" after trimming, and 100.004 against 100.0 still counts as
        // Current.
        assertEquals(listOf("Current", "Changed", "Changed", "Changed", "Unavailable"), result.map { it.state.name })
        // The "moved" offer has stock 1, below the cart's 2; its null delivery against a blank one
        // adds no text.
        assertEquals(listOf("AutoEuro не вернул актуальную цену.", "Доступно 1 шт., в корзине 2 шт."), result[1].changes)
        assertEquals(listOf("AutoEuro не вернул актуальный остаток."), result[2].changes)
        // Texts come in the order price, stock, delivery.
        assertEquals(listOf(String.format("Цена: %.2f RUB → %.2f RUB", 90.0, 100.0), "Остаток: 5 → 7 шт.", "Срок доставки: 4 дн. → 2 дн."), result[3].changes)
        assertEquals(listOf("Исходное предложение AutoEuro больше не найдено."), result[4].changes)
        // A blank key throws even when another item in the list is fine.
        assertThrows(AutoEuroOrderDraftException.MissingOfferKey::class.java) {
            runBlocking { revalidator.revalidate(listOf(item("same"), item(" ")), "D1") }
        }
    }
}
