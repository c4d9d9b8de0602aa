/*
 * Holds a serializable order status whose raw JSON status_id is read as an Int on demand.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AutoEuroOrderStatus(
    val status_id: JsonElement,
    val group: String,
    val name: String,
    val description: String,
) {
    /**
     * Throws IllegalArgumentException when flexibleIntOrNull returns null.
     */
    val id: Int
        get() = requireNotNull(status_id.flexibleIntOrNull())
}
