/*
 * Checks that AutoEuroProvider normalizes the article, searches every brand at the Chelyabinsk
 * delivery point and turns raw offers into SupplierOffers. One failing brand does not sink the
 * search. Offers with blank keys or unreadable prices are dropped, and keys seen before are not
 * repeated.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AutoEuroProviderTest {
    /**
     * Records brand/code/delivery of each offers call.
     */
    private val offerKeys = mutableListOf<String>()
    private var deliveries = listOf(AutoEuroDelivery("MSK", "Москва"), AutoEuroDelivery("CHL", "г. ЧЕЛЯБИНСК, склад"))

    /**
     * All values come in as JSON primitives, so text numbers such as "512,50" are covered.
     */
    private fun offer(key: String?, price: String?, time: String? = null) =
        AutoEuroOffer(offer_key = key, brand = "MAHLE", code = "OC90", price = price?.let { JsonPrimitive(it) },
            amount = JsonPrimitive("5"), delivery_time = time?.let { JsonPrimitive(it) }, returnValue = JsonPrimitive(0))

    /**
     * The fake returns three brands for any article: MAHLE has good and bad offers, BAD throws,
     * and KNECHT repeats K1 and carries an impossible date.
     */
    private val provider = AutoEuroProvider(object : AutoEuroAPI {
        override suspend fun brands(article: String) =
            listOf(AutoEuroBrand("MAHLE", article), AutoEuroBrand("BAD", article), AutoEuroBrand("KNECHT", article))
        override suspend fun offers(brand: String, code: String, deliveryKey: String): List<AutoEuroOffer> {
            offerKeys += "$brand/$code/$deliveryKey"
            return when (brand) {
                "MAHLE" -> listOf(offer(" K1 ", "512,50", "2024-03-01 10:30"), offer(" ", "1"), offer("K2", null), offer("K3", "x"))
                "BAD" -> error("boom")
                else -> listOf(offer("K1", "9"), offer("K4", "7", "2023-02-29 10:00"))
            }
        }
        override suspend fun deliveries() = deliveries
        override suspend fun payers() = emptyList<AutoEuroPayer>()
        override suspend fun orderStatuses() = emptyList<AutoEuroOrderStatus>()
    }) { 42L }

    @Test
    fun searchNormalizesAndSurvivesAFailingBrand() = runTest {
        // " oc90 " is trimmed and upper-cased to OC90, and the CHL key is picked from the
        // deliveries.
        val offers = provider.search(" oc90 ")
        assertEquals(setOf("MAHLE/OC90/CHL", "BAD/OC90/CHL", "KNECHT/OC90/CHL"), offerKeys.toSet())
        // " K1 " is trimmed, the comma decimal "512,50" becomes 512.5, and KNECHT's second K1 at 9
        // is dropped.
        assertEquals(listOf("K1" to "512.5", "K4" to "7.0"), offers.map { it.supplierOfferKey to it.price })
        // 2024-03-01 is epoch day 19,783, so 19,783 × 86,400,000 ms plus 10 h 30 min, read as UTC.
        assertEquals(19_783L * 86_400_000 + 10 * 3_600_000 + 30 * 60_000, offers[0].deliveryDateEpochMillis)
        // 2023-02-29 does not exist, so the date is null; returnValue 0 means not returnable, and
        // 42 comes from the clock.
        assertEquals(listOf(null, 5, false, 42L), offers[1].run { listOf(deliveryDateEpochMillis, availableQuantity, isReturnable, updatedAtEpochMillis) })
        // A blank query returns nothing.
        assertEquals(emptyList<Any>(), provider.search("  "))
    }

    @Test
    fun searchNeedsAChelyabinskDelivery() {
        // With only a Moscow delivery point the search throws.
        deliveries = listOf(AutoEuroDelivery("MSK", "Москва"))
        assertThrows(AutoEuroAPIException.ChelyabinskNotFound::class.java) { runBlocking { provider.search("OC90") } }
    }
}
