package ru.rallerel.core.search

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rallerel.core.application.offer

class OfferSemanticGuardTest {
    private val guard = OfferSemanticGuard()
    private fun exact(name: String, brand: String = "MANN") = offer("s", name + brand, brand, "w712-75", name)
    private fun analog(name: String) = offer("s", name, "FILTRON", "OP526", name)
    private fun kept(vararg offers: ru.rallerel.core.offers.SupplierOffer) = guard.filter(offers.toList(), "W712/75")

    @Test
    fun offersConflictingWithTheExactMatchesMeaningAreDropped() {
        val oil = exact("Фильтр масляный")
        val oilEn = exact("Oil filter")
        val unknown = analog("Прокладка")
        val plainFilter = analog("Фильтр")
        assertEquals(listOf(oil, oilEn, plainFilter, unknown),
            kept(oil, oilEn, analog("Насос топливный"), analog("Фильтр воздушный"), plainFilter, unknown))
        // More votes win over another brand, so even an exact-article pump row of BOSCH goes.
        assertEquals(listOf(oil, oilEn), kept(oil, oilEn, exact("Насос", "BOSCH")))
        // A purpose without a majority is no purpose: other filters stay, other parts go.
        val air = exact("Фильтр воздушный")
        assertEquals(listOf(air, oil, analog("Фильтр топливный")),
            kept(air, oil, analog("Фильтр топливный"), analog("Подшипник")))
        // "клапан насоса" is a valve, not a pump.
        val valve = exact("Клапан насоса")
        assertEquals(listOf(valve, exact("Valve")), kept(valve, exact("Valve"), analog("Pump")))
    }

    @Test
    fun withoutAClearMeaningNothingIsFiltered() {
        val bearing = analog("Подшипник")
        // No strict majority inside one brand.
        val split = listOf(exact("Фильтр"), exact("Насос"), bearing)
        assertEquals(split, guard.filter(split, "W712/75"))
        // Two brands tie on votes with different part types.
        val tie = listOf(exact("Фильтр"), exact("Насос", "BOSCH"), bearing)
        assertEquals(tie, guard.filter(tie, "W712/75"))
        // Nothing matches the article exactly, the query has no letters or digits, or one offer only.
        val analogs = listOf(analog("Фильтр"), bearing)
        assertEquals(analogs, guard.filter(analogs, "W712/75"))
        assertEquals(split, guard.filter(split, " -/ "))
        assertEquals(listOf(bearing), guard.filter(listOf(bearing), "OP526"))
    }
}
