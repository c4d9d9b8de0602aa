/*
 * Runs one article search across every supplier in parallel and merges the outcome. The article is
 * trimmed and upper-cased, and each supplier's search runs in its own async block inside
 * coroutineScope. Exceptions other than cancellation become Failure records instead of cancelling
 * the other suppliers. Successful offers are merged and deduplicated by id. Offers with blank
 * fields or an unusable delivery value are dropped, and the rest pass through the semantic guard.
 */
package ru.rallerel.core.application

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import ru.rallerel.core.offers.SupplierOffer
import ru.rallerel.core.search.OfferSemanticGuard
import ru.rallerel.core.suppliers.SupplierSearchProviding

class SupplierSearchOrchestrator(
    private val suppliers: List<SupplierSearchProviding>,
    private val semanticGuard: OfferSemanticGuard = OfferSemanticGuard(),
) {
    suspend fun search(article: String): SupplierSearchResult {
        val trimmedArticle = article.trim().uppercase()
        // A blank article returns an empty result without contacting any supplier.
        if (trimmedArticle.isEmpty()) {
            return SupplierSearchResult(offers = emptyList(), failures = emptyList())
        }

        // Query all suppliers concurrently; a failing supplier is reported instead of aborting the search.
        val results = coroutineScope {
            suppliers.map { supplier ->
                async {
                    try {
                        SupplierResult.Success(supplier.search(trimmedArticle))
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so the scope can still be cancelled, because
                        // the general Exception branch below would otherwise turn it into a
                        // Failure.
                        throw error
                    } catch (error: Exception) {
                        SupplierResult.Failure(
                            supplierID = supplier.descriptor.id,
                            message = error.message ?: error::class.simpleName ?: "Unknown error",
                        )
                    }
                }
            }.awaitAll()
        }

        val aggregatedOffers = results
            .filterIsInstance<SupplierResult.Success>()
            .flatMap { it.offers }
            .distinctBy { it.id }

        val displayableOffers = aggregatedOffers
            .filter { offer ->
                offer.brand.isNotBlank() &&
                    offer.article.isNotBlank() &&
                    offer.name.isNotBlank() &&
                    offer.deliverySortValue(System.currentTimeMillis()) != Double.MAX_VALUE
            }

        return SupplierSearchResult(
            offers = semanticGuard.filter(displayableOffers, trimmedArticle),
            failures = results
                .filterIsInstance<SupplierResult.Failure>()
                .map { failure -> SupplierSearchFailure(failure.supplierID, failure.message) },
        )
    }

    private sealed interface SupplierResult {
        data class Success(val offers: List<SupplierOffer>) : SupplierResult
        data class Failure(val supplierID: String, val message: String) : SupplierResult
    }
}
