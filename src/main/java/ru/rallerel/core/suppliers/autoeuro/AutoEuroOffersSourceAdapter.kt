/*
 * Adapts AutoEuroAPI offers to AutoEuroOffersSource, copying each offer's key, price, amount,
 * delivery time and warehouse name into an AutoEuroCurrentOffer, keeping the API's order.
 */
package ru.rallerel.core.suppliers.autoeuro

import ru.rallerel.core.orders.autoeuro.AutoEuroCurrentOffer
import ru.rallerel.core.orders.autoeuro.AutoEuroOffersSource

class AutoEuroOffersSourceAdapter(private val api: AutoEuroAPI) : AutoEuroOffersSource {
    override suspend fun offers(brand: String, code: String, deliveryKey: String): List<AutoEuroCurrentOffer> =
        api.offers(brand, code, deliveryKey).map { offer ->
            AutoEuroCurrentOffer(
                offer.offer_key,
                offer.priceValue,
                offer.amountValue,
                offer.deliveryTimeValue,
                offer.warehouse_name,
            )
        }
}
