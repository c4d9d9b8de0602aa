/*
 * Adapts the Autopiter API to the supplier search and connection-check contracts. A search trims
 * and upper-cases the article, looks it up in the catalog, and keeps the hits whose numbers match
 * once non-alphanumeric characters are stripped. It then fetches prices for every kept hit
 * concurrently and merges them, keeping one price per detail UID. Each price is turned into a
 * SupplierOffer stamped with the injected clock. Cart revalidation reuses the same
 * lookup-and-price path through an anonymous price source handed to AutopiterOrderRevalidator.
 */
package ru.rallerel.core.suppliers.autopiter

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.offers.SupplierOffer
import ru.rallerel.core.orders.autopiter.AutopiterOrderRevalidator
import ru.rallerel.core.orders.autopiter.AutopiterPriceSource
import ru.rallerel.core.orders.autopiter.AutopiterRevalidatedItem
import ru.rallerel.core.suppliers.SupplierConnectionChecking
import ru.rallerel.core.suppliers.SupplierConnectionResult
import ru.rallerel.core.suppliers.SupplierDescriptor
import ru.rallerel.core.suppliers.SupplierSearchProviding

class AutopiterProvider(
    internal val api: AutopiterAPI,
    private val currentTimeMillis: () -> Long,
) : SupplierSearchProviding, SupplierConnectionChecking {
    override val descriptor: SupplierDescriptor
        get() = AutopiterConfiguration.descriptor

    override suspend fun checkConnection(): SupplierConnectionResult {
        // Authorization is attempted before it is checked, so the result reflects the state after
        // that attempt.
        api.ensureAuthorized()
        return if (api.isAuthorized()) {
            SupplierConnectionResult.connected("Autopiter: подключение подтверждено.")
        } else {
            SupplierConnectionResult.failed("Autopiter: авторизация не подтверждена.")
        }
    }

    override suspend fun search(article: String): List<SupplierOffer> {
        return coroutineScope {
            val normalizedArticle = article.trim().uppercase()
            // A blank or whitespace-only article returns no offers without any API call.
            if (normalizedArticle.isEmpty()) return@coroutineScope emptyList()
            val foundItems = api.findCatalog(normalizedArticle)
            if (foundItems.isEmpty()) return@coroutineScope emptyList()
            // Fall back to every catalog hit when none matches the article exactly.
            var targetItems = foundItems.filter { numbersMatch(it.number, normalizedArticle) }
            if (targetItems.isEmpty()) targetItems = foundItems
            val allPrices =
                targetItems.map { item ->
                    async {
                        // A failed price request for one catalog item becomes an empty list, so
                        // one failing item does not fail the whole search.
                        try {
                            api.getPrice(item.articleID, 1)
                        } catch (_: Throwable) {
                            emptyList()
                        }
                    }
                }.awaitAll().flatten()
            // Only the first price seen for each detailUID is kept, in catalog order, so a price
            // returned under two catalog items appears once.
            val uniquePrices = allPrices.distinctBy { it.detailUID }
            uniquePrices.map { normalize(it) }
        }
    }

    suspend fun revalidateCart(items: List<CartItem>): List<AutopiterRevalidatedItem> {
        val priceSource =
            object : AutopiterPriceSource {
                override suspend fun prices(
                    brand: String,
                    article: String,
                ): List<AutopiterPriceItem> {
                    // Uses the same normalization and matching as search. There is no early return
                    // on an empty catalog result because the fallback then stays empty and no
                    // price calls are made.
                    val normalizedArticle = article.trim().uppercase()
                    if (normalizedArticle.isEmpty()) return emptyList()
                    val foundItems = api.findCatalog(normalizedArticle)
                    var targetItems =
                        foundItems.filter {
                            numbersMatch(
                                it.number,
                                normalizedArticle,
                            )
                        }
                    if (targetItems.isEmpty()) targetItems = foundItems
                    // Each lookup opens its own scope, so price requests run concurrently within
                    // one article and all finish before the merged list is returned.
                    return coroutineScope {
                        targetItems.map { item ->
                            async {
                                try {
                                    api.getPrice(item.articleID, 1)
                                } catch (_: Throwable) {
                                    emptyList()
                                }
                            }
                        }.awaitAll().flatten().distinctBy { it.detailUID }
                    }
                }
            }
        return AutopiterOrderRevalidator(priceSource).revalidate(items)
    }

    internal fun numbersMatch(
        lhs: String,
        rhs: String,
    ): Boolean = canonicalNumber(lhs) == canonicalNumber(rhs)

    /**
     * For example, "ab-12 3" becomes "AB123", so "AB-123" and "ab 123" match. isLetterOrDigit
     * accepts Unicode letters, so Cyrillic characters are kept.
     */
    private fun canonicalNumber(value: String): String =
        buildString {
            value.uppercase().forEach { char ->
                if (char.isLetterOrDigit()) append(char)
            }
        }

    internal fun normalize(price: AutopiterPriceItem): SupplierOffer {
        // A missing or non-numeric percentage yields null. For example, "97.5" gives a reject rate
        // of "2.5", while 120 lies outside 0..100 and gives null.
        val successPercent = price.successfulOrdersPercent?.toDoubleOrNull()
        // Share of failed orders, derived from the supplier's success percentage.
        val returnRate =
            successPercent
                ?.takeIf { it in 0.0..100.0 }
                ?.let { (100.0 - it).toString() }
        // The offer key is the same detailUID used for deduplication. A daysSupply of 3 becomes "3
        // дн.", and a null daysSupply leaves the description null.
        return SupplierOffer(
            supplierID = SupplierID,
            supplierName = "Autopiter",
            supplierOfferKey = price.detailUID,
            brand = price.catalogName,
            article = price.number,
            name = price.name,
            price = price.salePrice,
            currency = price.currency,
            availableQuantity = price.availableQuantity,
            minimumQuantity = price.minimumQuantity,
            packageQuantity = null,
            warehouse = price.region,
            deliveryDescription = price.daysSupply?.let { "$it дн." },
            deliveryDateEpochMillis = price.deliveryDateEpochMillis,
            rejectRate = returnRate,
            isReturnable = null,
            updatedAtEpochMillis = currentTimeMillis(),
        )
    }

    companion object {
        /**
         * Set as the supplierID of every offer built by normalize.
         */
        const val SupplierID = "autopiter"
    }
}
