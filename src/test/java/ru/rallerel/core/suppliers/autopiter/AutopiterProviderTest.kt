package ru.rallerel.core.suppliers.autopiter

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class AutopiterProviderTest {
    private val priced = mutableListOf<Long>()
    private var catalog = listOf<AutopiterCatalogItem>()

    private fun price(uid: String, success: String? = null) =
        AutopiterPriceItem(uid, null, "OC 90", null, "MAHLE", "", 4, 1, "512.50", 3, 7L, "Москва", success, "RUB")

    private val provider = AutopiterProvider(object : AutopiterAPI {
        override suspend fun findCatalog(number: String) = catalog
        override suspend fun getPrice(articleID: Long, searchCross: Int): List<AutopiterPriceItem> {
            priced += articleID
            return when (articleID) {
                1L -> listOf(price("d1", "97.5"), price("d2"))
                2L -> listOf(price("d2", "10"), price("d3", "101"))
                else -> error("boom")
            }
        }
        override suspend fun ensureAuthorized() = Unit
        override suspend fun isAuthorized() = true
    }) { 42L }

    private fun hit(id: Long, number: String) = AutopiterCatalogItem(id, "MAHLE", "", number, null)

    @Test
    fun searchExactHitsElseAllFirstDetailUid() = runTest {
        catalog = listOf(hit(1, "oc-90"), hit(2, "OC90X"), hit(3, "OC 90 "))
        val offers = provider.search(" Oc90 ")
        assertEquals(setOf(1L, 3L), priced.toSet())
        assertEquals(listOf("d1", "d2"), offers.map { it.supplierOfferKey })
        assertEquals(listOf("2.5", "3 дн.", "Москва", "42"), offers[0].run { listOf(rejectRate, deliveryDescription, warehouse, "$updatedAtEpochMillis") })
        assertEquals(null, offers[1].rejectRate)

        priced.clear()
        catalog = listOf(hit(2, "OC91"), hit(1, "OC92"))
        assertEquals(listOf("d2", "d3", "d1") to listOf("90.0", null, "2.5"),
            provider.search("OC90").let { o -> o.map { it.supplierOfferKey } to o.map { it.rejectRate } })
        assertEquals(setOf(2L, 1L), priced.toSet())
    }
}
