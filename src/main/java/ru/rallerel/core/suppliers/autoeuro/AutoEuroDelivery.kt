/*
 * Serializable delivery option whose delivery_key also serves as its id, while time_shift_msk is
 * kept as raw JSON.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AutoEuroDelivery(
    val delivery_key: String,
    val delivery_name: String,
    val time_shift_msk: JsonElement? = null,
) {
    val id: String
        get() = delivery_key

    /**
     * Null when time_shift_msk is absent; otherwise the JSON is converted to a string on each
     * read.
     */
    val timeShiftMskValue: String?
        get() = time_shift_msk?.flexibleStringOrNull()
}
