/*
 * Pairs the delivery key put into a draft with the delivery name shown in its preview.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroDeliveryReference(
    val delivery_key: String,
    val delivery_name: String
)
