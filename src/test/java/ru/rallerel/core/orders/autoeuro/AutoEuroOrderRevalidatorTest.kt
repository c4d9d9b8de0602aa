package ru.rallerel.core.orders.autoeuro

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.rallerel.core.cart.CartItem

class AutoEuroOrderRevalidatorTest {
    private val revalidator = AutoEuroOrderRevalidator(object : AutoEuroOffersSource {
        override suspend fun offers(brand: String, code: String, deliveryKey: String): List<AutoEuroCurrentOffer> {
            return if (deliveryKey != "D1") emptyList() else listOf(
                AutoEuroCurrentOffer("same", 100.004, 5, " 2 дн. ", "W"),
                AutoEuroCurrentOffer("moved", null, 1, null, "W"),
                AutoEuroCurrentOffer("stock", 100.0, null, "2 дн.", "W"),
                AutoEuroCurrentOffer("rest", 100.0, 7, "2 дн.", "W"),
            )
        }
    })

    private fun item(key: String?, supplier: String = "autoeuro", qty: Int = 2, delivery: String? = "2 дн.") =
        CartItem(key ?: "-", supplier, "", "", key, "MAHLE", "OC90", "", 100.0, "RUB", qty, 5, null, delivery, null, 0)

    @Test
    fun statesAndChangeTexts() = runTest {
        val result = revalidator.revalidate(
            listOf(item(" same "), item("x", "autopiter"), item("moved", delivery = " "), item("stock"), item("rest"), item("gone")),
            "D1",
        )
        assertEquals(listOf("same", "moved", "stock", "rest", "gone"), result.map { it.cartItem.supplierOfferKey!!.trim() })
        assertEquals(
            listOf(AutoEuroRevalidationState.Current, AutoEuroRevalidationState.Changed, AutoEuroRevalidationState.Changed,
                AutoEuroRevalidationState.Changed, AutoEuroRevalidationState.Unavailable),
            result.map { it.state },
        )
        assertEquals(listOf("AutoEuro не вернул актуальную цену.", "Доступно 1 шт., в корзине 2 шт."), result[1].changes)
        assertEquals(listOf("AutoEuro не вернул актуальный остаток."), result[2].changes)
        assertEquals(listOf("Остаток: 5 → 7 шт."), result[3].changes)
        assertEquals(listOf("Исходное предложение AutoEuro больше не найдено."), result[4].changes)
    }

    @Test
    fun priceDeliveryAndBlankKey() = runTest {
        val changed = revalidator.revalidate(listOf(item("rest", qty = 1, delivery = "4 дн.").copy(unitPrice = 90.0, availableQuantity = 7)), "D1").single()
        assertEquals(listOf(String.format("Цена: %.2f RUB → %.2f RUB", 90.0, 100.0), "Срок доставки: 4 дн. → 2 дн."), changed.changes)
        assertThrows(AutoEuroOrderDraftException.MissingOfferKey::class.java) {
            runBlocking { revalidator.revalidate(listOf(item("same"), item(" ")), "D1") }
        }
    }
}
