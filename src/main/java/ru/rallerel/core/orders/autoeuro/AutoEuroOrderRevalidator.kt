/*
 * Rechecks AutoEuro cart items against freshly fetched offers. For each item it fetches offers by
 * brand, article and delivery key and picks the one matching the item's stored offer key. It then
 * compares price, stock and delivery time, adding a readable note for each difference. No notes
 * means Current, any note means Changed, and no matching offer means Unavailable.
 */
package ru.rallerel.core.orders.autoeuro

import kotlin.math.abs
import ru.rallerel.core.cart.CartItem

class AutoEuroOrderRevalidator(
    private val offersSource: AutoEuroOffersSource,
) {
    suspend fun revalidate(
        items: List<CartItem>,
        deliveryKey: String,
    ): List<AutoEuroRevalidatedItem> {
        val result = mutableListOf<AutoEuroRevalidatedItem>()

        for (item in items) {
            // Items from other suppliers are dropped, so the result can be shorter than the input.
            if (item.supplierID != "autoeuro") continue

            // A blank or missing key throws and aborts the whole call, so no partial list is
            // returned.
            val key = item.supplierOfferKey
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: throw AutoEuroOrderDraftException.MissingOfferKey(item.article)

            val offers = offersSource.offers(item.brand, item.article, deliveryKey)
            // If several offers share the key, the first one wins.
            val offer = offers.firstOrNull { it.offerKey == key }

            if (offer == null) {
                result += AutoEuroRevalidatedItem(
                    cartItem = item,
                    state = AutoEuroRevalidationState.Unavailable,
                    currentOffer = null,
                    changes = listOf("Исходное предложение AutoEuro больше не найдено."),
                )
                continue
            }

            val changes = mutableListOf<String>()

            offer.price.let { price ->
                if (price == null) {
                    changes += "AutoEuro не вернул актуальную цену."
                } else if (!samePrice(price, item.unitPrice)) {
                    changes += "Цена: ${money(item.unitPrice)} → ${money(price)}"
                }
            }

            // A shortage outranks a plain stock change: with 3 in stock and 5 in the cart, only
            // the shortage note is added.
            offer.amount.let { amount ->
                if (amount == null) {
                    changes += "AutoEuro не вернул актуальный остаток."
                } else if (amount < item.quantity) {
                    changes += "Доступно $amount шт., в корзине ${item.quantity} шт."
                } else if (item.availableQuantity != null && item.availableQuantity != amount) {
                    changes += "Остаток: ${item.availableQuantity} → $amount шт."
                }
            }

            // Null and blank times both normalize to null, so surrounding spaces or blanks alone
            // never count as a delivery change.
            val oldDelivery = item.deliveryTime.normalized()
            val newDelivery = offer.deliveryTime.normalized()
            if (oldDelivery != newDelivery) {
                changes += "Срок доставки: ${oldDelivery.display()} → ${newDelivery.display()}"
            }

            result += AutoEuroRevalidatedItem(
                cartItem = item,
                state = if (changes.isEmpty()) {
                    AutoEuroRevalidationState.Current
                } else {
                    AutoEuroRevalidationState.Changed
                },
                currentOffer = offer,
                changes = changes,
            )
        }

        return result
    }

    /**
     * Differences under 0.005 count as equal: 100.004 against 100.00 matches, but 100.01 does not.
     */
    private fun samePrice(lhs: Double, rhs: Double): Boolean = abs(lhs - rhs) < 0.005

    private fun String?.normalized(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    private fun String?.display(): String = this ?: "не указан"

    private fun money(value: Double): String = String.format("%.2f RUB", value)
}
