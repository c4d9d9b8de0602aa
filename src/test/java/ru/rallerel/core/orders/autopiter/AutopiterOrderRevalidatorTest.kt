/*
 * Checks AutopiterOrderRevalidator against a fake price source keyed by DetailUid. Unlike
 * AutoEuro, a blank key gives Unavailable instead of throwing. An item from another supplier is
 * dropped from the result.
 */
package ru.rallerel.core.orders.autopiter

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.suppliers.autopiter.AutopiterPriceItem

class AutopiterOrderRevalidatorTest {
    /**
     * The price goes in as text, so "abc" tests an unreadable price; qty and days may be null.
     */
    private fun price(uid: String, price: String, qty: Int?, days: Int?) =
        AutopiterPriceItem(uid, null, "OC90", null, "MAHLE", "", qty, null, price, days, null, null, null, "RUB")

    /**
     * Every item wants 2 pieces, remembers stock 5 and has the delivery text "3 дн.".
     */
    private fun item(key: String?, supplier: String = "autopiter", unit: Double = 100.0) =
        CartItem("i", supplier, "", "", key, "MAHLE", "OC90", "", unit, "RUB", 2, 5, null, "3 дн.", null, 0)

    @Test
    fun statesAndChangeTexts() = runTest {
        val source = object : AutopiterPriceSource {
            override suspend fun prices(brand: String, article: String): List<AutopiterPriceItem> {
                // Prices come back only for MAHLE/OC90.
                return if (brand != "MAHLE" || article != "OC90") emptyList() else listOf(price("same", "100.004", 5, 3), price("changed", "abc", 1, 5), price("stock", "90", null, null), price("rest", "100", 6, 3))
            }
        }
        // Seven items in, six results out: the autoeuro item is left out.
        val result = AutopiterOrderRevalidator(source).revalidate(
            listOf(item(" same "), item("same", "autoeuro"), item("changed"), item("stock"), item("rest"), item("gone"), item(" ")),
        )
        // "100.004" against 100.0 is still Current.
        assertEquals(
            listOf("Current", "Changed", "Changed", "Changed", "Unavailable", "Unavailable"),
            result.map { it.state.name },
        )
        // "abc" reads as no price, qty 1 is below the 2 in the cart, and 5 days becomes "5 дн.".
        assertEquals(
            listOf("Autopiter не вернул актуальную цену.", "Доступно 1 шт., в корзине 2 шт.", "Срок доставки: 3 дн. → 5 дн."),
            result[1].changes,
        )
        // Null days show as "не указан".
        assertEquals(
            listOf(String.format("Цена: %.2f RUB → %.2f RUB", 100.0, 90.0), "Autopiter не вернул актуальный остаток.", "Срок доставки: 3 дн. → не указан"),
            result[2].changes,
        )
        assertEquals(listOf("Остаток: 5 → 6 шт."), result[3].changes)
        assertEquals(listOf("Исходное предложение Autopiter больше не найдено."), result[4].changes)
        // A key that is blank after trimming gets its own text, distinct from an offer that is not
        // found.
        assertEquals(listOf("Не удалось определить исходное предложение Autopiter."), result[5].changes)
    }
}
