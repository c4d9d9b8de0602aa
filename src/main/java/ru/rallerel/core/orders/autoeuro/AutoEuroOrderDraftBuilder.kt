/*
 * Turns the AutoEuro items of a cart into an order draft and a preview with totals. Only items
 * whose supplierID is "autoeuro" are kept, and each is checked for quantity, price and offer key.
 * A revalidated price is used where one matches the item id. Positions, units and cost are summed
 * in the same pass. A failed check throws an AutoEuroOrderDraftException, so no partial draft is
 * returned.
 */
package ru.rallerel.core.orders.autoeuro

import ru.rallerel.core.cart.CartItem

object AutoEuroOrderDraftBuilder {
    fun build(
        items: List<CartItem>,
        revalidatedPrices: List<AutoEuroRevalidatedPrice>,
        payer: AutoEuroPayerReference,
        delivery: AutoEuroDeliveryReference
    ): AutoEuroOrderPreview {
        // Items from other suppliers are dropped rather than rejected, so a cart holding only
        // their items also throws EmptyCart.
        val validItems = items.filter { it.supplierID == "autoeuro" }
        if (validItems.isEmpty()) throw AutoEuroOrderDraftException.EmptyCart

        var totalPositions = 0
        var totalItems = 0
        var totalSum = 0.0

        // The counters change inside map, so they hold final values only after every item has
        // passed its checks.
        val stockItems = validItems.map { item ->
            if (item.quantity <= 0) throw AutoEuroOrderDraftException.InvalidQuantity(item.article)
            if (item.unitPrice < 0.0) throw AutoEuroOrderDraftException.InvalidPrice(item.article)

            // A null, empty or whitespace-only key is rejected, and a valid key is stored trimmed.
            val offerKey = item.supplierOfferKey?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: throw AutoEuroOrderDraftException.MissingOfferKey(item.article)

            // A revalidated price takes precedence over the price stored in the cart
            val price = revalidatedPrices.firstOrNull { it.cartItemID == item.id }?.currentPrice ?: item.unitPrice

            totalPositions += 1
            totalItems += item.quantity
            // Example: price 150.0 and quantity 3 add 450.0 to the total, and a revalidated price
            // of 160.0 would add 480.0.
            totalSum += price * item.quantity

            AutoEuroOrderDraftItem(
                offer_key = offerKey,
                quantity = item.quantity,
                price = price,
                comment = ""
            )
        }

        // wait_all_goods, comment and delivery_date are fixed here rather than taken from any
        // input.
        val draft = AutoEuroOrderDraft(
            delivery_key = delivery.delivery_key,
            payer_key = payer.payer_key,
            stock_items = stockItems,
            wait_all_goods = 1,
            comment = "RalleRel",
            delivery_date = null
        )

        return AutoEuroOrderPreview(
            draft = draft,
            payerName = payer.payer_name,
            deliveryName = delivery.delivery_name,
            itemCount = totalPositions,
            totalQuantity = totalItems,
            total = totalSum
        )
    }
}
