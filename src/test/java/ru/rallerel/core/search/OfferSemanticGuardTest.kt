package ru.rallerel.core.search

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rallerel.core.application.offer
import ru.rallerel.core.offers.SupplierOffer

class OfferSemanticGuardTest {
    private val guard = OfferSemanticGuard()
    private fun exact(name: String, brand: String = "MANN") = offer("s", name + brand, brand, "w712-75", name)
    private fun analog(name: String) = offer("s", name, "FILTRON", "OP526", name)
    private fun kept(vararg offers: SupplierOffer) = guard.filter(offers.toList(), "W712/75")

    @Test
    fun offersConflictingWithExactMatchesAreDropped() {
        val oil = exact("Фильтр масляный")
        val oilEn = exact("Oil filter")
        val unknown = analog("Gasket")
        val plainFilter = analog("Filter")
        assertEquals(listOf(oil, oilEn, plainFilter, unknown),
            kept(oil, oilEn, analog("Fuel pump"), analog("Air filter"), plainFilter, unknown))
        // Votes rank first: even exact-article BOSCH rows go.
        val filter = exact("Filter")
        assertEquals(listOf(oil, oilEn, filter),
            kept(oil, oilEn, filter, exact("Pump", "BOSCH"), exact("Fuel pump", "BOSCH"), exact("Bearing", "BOSCH")))
        // A purpose without a majority is none: other filters stay.
        val air = exact("Air filter")
        assertEquals(listOf(air, oil, analog("Fuel filter")),
            kept(air, oil, analog("Fuel filter"), analog("Bearing")))
        // "клапан насоса" is a valve, not a pump.
        val valve = exact("Клапан насоса")
        assertEquals(listOf(valve, exact("Valve")), kept(valve, exact("Valve"), analog("Pump")))
    }

    @Test
    fun withoutAClearMeaningNothingIsFiltered() {
        val bearing = analog("Bearing")
        val split = listOf(exact("Filter"), exact("Pump"), bearing)
        // No majority in a brand; brands tie on different parts; no exact match;
        // no letters or digits; one offer.
        for ((offers, query) in listOf(split to "W712/75", listOf(exact("Filter"), exact("Pump", "BOSCH"), bearing) to "W712/75",
                listOf(analog("Filter"), bearing) to "W712/75", split to " -/ ", listOf(bearing) to "OP526")) {
            assertEquals(offers, guard.filter(offers, query))
        }
    }
}
