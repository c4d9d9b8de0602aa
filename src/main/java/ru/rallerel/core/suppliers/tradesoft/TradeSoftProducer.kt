/*
 * A serializable producer entry: a missing producer decodes as an empty string, and a missing code
 * as null.
 */
package ru.rallerel.core.suppliers.tradesoft

import kotlinx.serialization.Serializable

@Serializable
data class TradeSoftProducer(
    val producer: String = "",
    val code: String? = null,
)
