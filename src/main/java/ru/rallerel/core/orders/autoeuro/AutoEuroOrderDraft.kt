/*
 * Holds the order body the builder fills in: delivery and payer keys, items, the wait_all_goods
 * value, a comment and an optional delivery date.
 */
package ru.rallerel.core.orders.autoeuro

data class AutoEuroOrderDraft(
    val delivery_key: String,
    val payer_key: String,
    val stock_items: List<AutoEuroOrderDraftItem>,
    val wait_all_goods: Int,
    val comment: String,
    val delivery_date: String?
)
