/*
 * Holds one parsed price offer: required identifiers, names and the price as text, the currency,
 * and optional seller, stock, delivery and rating fields that are null when unknown.
 */
package ru.rallerel.core.suppliers.autopiter

data class AutopiterPriceItem(
    val detailUID: String,
    val sellerID: Int?,
    val number: String,
    val shortNumber: String?,
    val catalogName: String,
    val name: String,
    val availableQuantity: Int?,
    val minimumQuantity: Int?,
    val salePrice: String,
    val daysSupply: Int?,
    val deliveryDateEpochMillis: Long?,
    val region: String?,
    val successfulOrdersPercent: String?,
    val currency: String,
)
