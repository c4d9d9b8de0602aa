/*
 * Declares suspending TradeSoft calls that list producers for an article, fetch prices, and search
 * pre-order items by item hash.
 */
package ru.rallerel.core.suppliers.tradesoft

interface TradeSoftAPI {
    suspend fun producers(article: String, providerID: String): List<TradeSoftProducer>

    /**
     * Only prices declares these cases for Java callers; Kotlin does not force callers to catch
     * them.
     */
    @Throws(
        TradeSoftException.API::class,
        TradeSoftException.HttpStatus::class,
        TradeSoftException.MissingCredentials::class,
    )
    suspend fun prices(
        article: String,
        producer: String,
        providerID: String,
    ): List<TradeSoftPriceItem>

    suspend fun preOrderSearch(
        article: String,
        producer: String,
        itemHash: String,
        providerID: String,
    ): List<TradeSoftPriceItem>
}
