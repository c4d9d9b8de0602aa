/*
 * Holds the status fields of an AutoEuro response; results_count stays raw JSON, and
 * resultsCountValue parses it leniently on each read.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AutoEuroMeta(
    val result: String? = null,
    val results_count: JsonElement? = null,
    val client_state: String? = null,
) {
    val resultsCountValue: Int?
        get() = results_count?.flexibleIntOrNull()
}
