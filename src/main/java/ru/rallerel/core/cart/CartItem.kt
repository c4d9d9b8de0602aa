/*
 * Holds one cart line as a serializable record of a supplier offer plus a mutable quantity. The
 * total is derived from unit price times quantity, and the companion factory builds a line from a
 * SupplierOffer with quantity 1.
 */
package ru.rallerel.core.cart

import kotlinx.serialization.Serializable
import ru.rallerel.core.offers.SupplierOffer

@Serializable
data class CartItem(
    val id: String,
    val supplierID: String,
    val supplierName: String,
    val offerID: String,
    val supplierOfferKey: String?,
    val brand: String,
    val article: String,
    val name: String,
    val unitPrice: Double,
    val currency: String,
    var quantity: Int,
    val availableQuantity: Int?,
    val warehouse: String?,
    val deliveryTime: String?,
    val rejects: Double?,
    val addedAtEpochMillis: Long,
) {
    /**
     * Recomputed on every read, so it follows changes to the mutable quantity: unitPrice 12.5 with
     * quantity 3 gives 37.5. Having no backing field, it is not serialized.
     */
    val totalPrice: Double
        get() = unitPrice * quantity

    companion object {
        /**
         * Both offerID and supplierOfferKey take offer.supplierOfferKey, and deliveryTime takes
         * deliveryDescription. Rejects stays null when rejectRate is null.
         */
        fun supplierOffer(offer: SupplierOffer, addedAtEpochMillis: Long): CartItem =
            CartItem(
                id = offer.id,
                supplierID = offer.supplierID,
                supplierName = offer.supplierName,
                offerID = offer.supplierOfferKey,
                supplierOfferKey = offer.supplierOfferKey,
                brand = offer.brand,
                article = offer.article,
                name = offer.name,
                unitPrice = offer.price.toDouble(),
                currency = offer.currency,
                quantity = 1,
                availableQuantity = offer.availableQuantity,
                warehouse = offer.warehouse,
                deliveryTime = offer.deliveryDescription,
                rejects = offer.rejectRate?.toDouble(),
                addedAtEpochMillis = addedAtEpochMillis,
            )
    }
}
