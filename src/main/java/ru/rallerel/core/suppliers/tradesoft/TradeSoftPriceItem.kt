/*
 * Holds one price offer decoded with kotlinx.serialization, mapping lowercase or snake-case JSON
 * keys onto Kotlin fields and defaulting any missing key, then exposes two derived readings of
 * loosely typed text fields.
 */
package ru.rallerel.core.suppliers.tradesoft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TradeSoftPriceItem(
    val code: String = "",
    val producer: String = "",
    val price: Double = 0.0,
    @SerialName("currencycode")
    val currencyCode: String = "RUB",
    val caption: String = "",
    val rest: String? = null,
    @SerialName("deliverydays")
    val deliveryDays: String? = null,
    @SerialName("deliverydays_min")
    val deliveryDaysMin: Int? = null,
    @SerialName("deliverydays_max")
    val deliveryDaysMax: Int? = null,
    val direction: String? = null,
    @SerialName("minquantity")
    val minimumQuantity: Int? = null,
    @SerialName("provider_rating")
    val providerRating: String? = null,
    @SerialName("war_provider_rating")
    val warProviderRating: Double? = null,
    val itemHash: String = "",
    @SerialName("itemId")
    val itemID: String? = null,
    @SerialName("return")
    val returnStatus: String? = null,
    @SerialName("itemtype")
    val itemType: String? = null
) {
    /**
     * Parses rest as a decimal and truncates toward zero, so " 12.7 " gives 12; null, blank or
     * unparsable text gives null.
     */
    val availableQuantity: Int?
        get() = rest?.trim()?.toDoubleOrNull()?.toInt()

    /**
     * Matching is case-insensitive after trimming, so " YES " gives true; null or any unlisted
     * value yields null rather than a guess.
     */
    val isReturnable: Boolean?
        get() = when (returnStatus?.trim()?.lowercase()) {
            "possible", "1", "yes", "true" -> true
            "impossible", "0", "no", "false" -> false
            else -> null
        }
}
