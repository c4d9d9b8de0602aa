/*
 * Pairs a payer key with the payer's display name.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroPayerReference(
    val payer_key: String,
    val payer_name: String,
)
