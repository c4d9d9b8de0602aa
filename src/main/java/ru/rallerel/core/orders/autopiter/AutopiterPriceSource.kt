/*
 * Supplies the current Autopiter offers for a brand and article.
 */
package ru.rallerel.core.orders.autopiter

import ru.rallerel.core.suppliers.autopiter.AutopiterPriceItem

interface AutopiterPriceSource {
    suspend fun prices(brand: String, article: String): List<AutopiterPriceItem>
}
