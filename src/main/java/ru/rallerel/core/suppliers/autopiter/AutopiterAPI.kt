/*
 * Declares the Autopiter supplier operations: catalog lookup by part number, price lookup by
 * article ID, and authorization checks.
 */
package ru.rallerel.core.suppliers.autopiter

/**
 * Публичная граница Autopiter.
 */
interface AutopiterAPI {
    suspend fun findCatalog(number: String): List<AutopiterCatalogItem>

    suspend fun getPrice(articleID: Long, searchCross: Int = 1): List<AutopiterPriceItem>

    suspend fun ensureAuthorized()

    suspend fun isAuthorized(): Boolean
}
