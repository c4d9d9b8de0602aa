/*
 * Declares the suspending AutoEuro lookups: brands for an article, offers for a brand, code and
 * delivery key, and lists of deliveries, payers and order statuses.
 */
package ru.rallerel.core.suppliers.autoeuro

interface AutoEuroAPI {
    suspend fun brands(article: String): List<AutoEuroBrand>
    suspend fun offers(brand: String, code: String, deliveryKey: String): List<AutoEuroOffer>
    suspend fun deliveries(): List<AutoEuroDelivery>
    suspend fun payers(): List<AutoEuroPayer>
    /**
     * This is the only call here that lists its failures for Java callers: an HTTP status, a
     * missing API key or an API message.
     */
    @Throws(
        AutoEuroAPIException.HttpStatus::class,
        AutoEuroAPIException.MissingAPIKey::class,
        AutoEuroAPIException.API::class,
    )
    suspend fun orderStatuses(): List<AutoEuroOrderStatus>
}
