/*
 * Rechecks Autopiter cart lines against freshly fetched supplier offers and reports what differs.
 * Lines from other suppliers are left out of the result. Each remaining line triggers its own
 * prices call for its brand and article. The live offer is the one whose detailUID equals the
 * stored offer key. A missing key or offer gives Unavailable; otherwise each price, stock or
 * delivery difference adds one message, giving Changed, or Current when none.
 */
package ru.rallerel.core.orders.autopiter

import kotlin.math.abs
import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.suppliers.autopiter.AutopiterPriceItem

class AutopiterOrderRevalidator(
    private val priceSource: AutopiterPriceSource
) {
    suspend fun revalidate(items: List<CartItem>): List<AutopiterRevalidatedItem> {
        return items
            .filter { it.supplierID == "autopiter" }
            .map { item ->
                val detailUid = item.supplierOfferKey?.trim().takeUnless { it.isNullOrEmpty() }
                if (detailUid == null) {
                    return@map AutopiterRevalidatedItem(
                        cartItem = item,
                        state = AutopiterRevalidationState.Unavailable,
                        currentOffer = null,
                        changes = listOf("Не удалось определить исходное предложение Autopiter.")
                    )
                }

                // Only the first matching offer is used; an exception from the price source
                // propagates out of revalidate.
                val offer = priceSource.prices(item.brand, item.article).find { it.detailUID == detailUid }
                if (offer == null) {
                    return@map AutopiterRevalidatedItem(
                        cartItem = item,
                        state = AutopiterRevalidationState.Unavailable,
                        currentOffer = null,
                        changes = listOf("Исходное предложение Autopiter больше не найдено.")
                    )
                }

                val changes = mutableListOf<String>()
                val currentPrice = offer.salePrice.toDoubleOrNull()
                if (currentPrice == null) {
                    changes += "Autopiter не вернул актуальную цену."
                } else if (!currentPrice.samePrice(item.unitPrice)) {
                    changes += "Цена: ${item.unitPrice.money()} → ${currentPrice.money()}"
                }

                val currentQuantity = offer.availableQuantity
                if (currentQuantity == null) {
                    changes += "Autopiter не вернул актуальный остаток."
                } else if (currentQuantity < item.quantity) {
                    changes += "Доступно $currentQuantity шт., в корзине ${item.quantity} шт."
                } else if (item.availableQuantity != null && item.availableQuantity != currentQuantity) {
                    changes += "Остаток: ${item.availableQuantity} → $currentQuantity шт."
                }

                val previousDelivery = item.deliveryTime.normalized()
                // A daysSupply of 3 becomes "3 дн." and is compared as text with the stored
                // delivery time, with blank and missing values both treated as not given.
                val currentDelivery = offer.daysSupply?.let { "$it дн." }.normalized()
                if (previousDelivery != currentDelivery) {
                    changes += "Срок доставки: ${previousDelivery.display()} → ${currentDelivery.display()}"
                }

                AutopiterRevalidatedItem(item, if (changes.isEmpty()) AutopiterRevalidationState.Current else AutopiterRevalidationState.Changed, offer, changes)
            }
    }

    private fun Double.samePrice(other: Double): Boolean = abs(this - other) < 0.005
    private fun String?.normalized(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
    private fun String?.display(): String = this ?: "не указан"
    /**
     * Uses the default locale, so the decimal separator can differ between devices.
     */
    private fun Double.money(): String = String.format("%.2f RUB", this)
}
