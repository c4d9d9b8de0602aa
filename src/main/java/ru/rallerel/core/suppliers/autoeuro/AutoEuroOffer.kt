/*
 * Holds one offer decoded with kotlinx.serialization. Loosely typed fields stay as raw JsonElement
 * values, and computed properties turn them into typed values when read. The id property gives
 * every offer a key, even when offer_key is missing or empty.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AutoEuroOffer(
    val offer_key: String? = null,
    val stock: JsonElement? = null,
    val cross: JsonElement? = null,
    val brand: String? = null,
    val code: String? = null,
    val name: String? = null,
    val packing: JsonElement? = null,
    val price: JsonElement? = null,
    val currency: String? = null,
    val amount: JsonElement? = null,
    val unit: String? = null,
    @SerialName("return") val returnValue: JsonElement? = null,
    val order_before: JsonElement? = null,
    val delivery_time: JsonElement? = null,
    val delivery_time_max: JsonElement? = null,
    val rejects: JsonElement? = null,
    val dealer: JsonElement? = null,
    val warehouse_name: String? = null,
    val warehouse_key: JsonElement? = null,
    val product_id: JsonElement? = null,
    val ttl: JsonElement? = null,
) {
    /**
     * These getters store nothing, so each read converts the raw JSON again, and a missing field
     * yields null.
     */
    val priceValue: Double? get() = price?.flexibleDoubleOrNull()
    val crossValue: Int? get() = cross?.flexibleIntOrNull()
    val amountValue: Int? get() = amount?.flexibleIntOrNull()
    val rejectsValue: Double? get() = rejects?.flexibleDoubleOrNull()
    val deliveryTimeValue: String? get() = delivery_time?.flexibleStringOrNull()

    // Falls back to a composite key when the offer has no offer_key
    val id: String
        get() {
            if (!offer_key.isNullOrEmpty()) return offer_key
            // Missing parts become empty strings, so the four slots stay in place: brand "BR",
            // code "X1", no price and no delivery time give "BR|X1||". Two offers with equal parts
            // get the same id.
            return listOf(
                brand.orEmpty(),
                code.orEmpty(),
                price?.flexibleRawValue().orEmpty(),
                deliveryTimeValue.orEmpty(),
            ).joinToString("|")
        }
}
