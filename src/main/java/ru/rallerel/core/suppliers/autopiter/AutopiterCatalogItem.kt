package ru.rallerel.core.suppliers.autopiter

/**
 * Карточка каталога Autopiter.
 */
data class AutopiterCatalogItem(
    val articleID: Long,
    val catalogName: String,
    val name: String,
    val number: String,
    val salesRating: Int?,
)
