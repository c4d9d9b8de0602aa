/*
 * Generic response wrapper that maps the JSON keys META and DATA; either may be missing, and then
 * it stays null.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AutoEuroEnvelope<T>(
    @SerialName("META")
    val meta: AutoEuroMeta? = null,
    @SerialName("DATA")
    val data: T? = null,
)
