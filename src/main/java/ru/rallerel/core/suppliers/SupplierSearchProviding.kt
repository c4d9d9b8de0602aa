/*
 * Contract for a supplier that exposes its descriptor and searches offers by article.
 */
package ru.rallerel.core.suppliers

import ru.rallerel.core.offers.SupplierOffer

interface SupplierSearchProviding {
    val descriptor: SupplierDescriptor
    suspend fun search(article: String): List<SupplierOffer>
}
