/*
 * Bundles an order draft with payer and delivery names, item counts and total.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroOrderPreview(
    val draft: AutoEuroOrderDraft,
    val payerName: String,
    val deliveryName: String,
    val itemCount: Int,
    val totalQuantity: Int,
    val total: Double,
)
