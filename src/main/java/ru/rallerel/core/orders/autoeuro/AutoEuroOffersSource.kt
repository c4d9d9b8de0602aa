/*
 * Declares a suspending lookup of current offers by brand, code and delivery key.
 */
package ru.rallerel.core.orders.autoeuro

interface AutoEuroOffersSource {
    suspend fun offers(brand: String, code: String, deliveryKey: String): List<AutoEuroCurrentOffer>
}
