/*
 * Tests SupplierSearchOrchestrator against FakeSupplier objects. Each one records the article it
 * is asked for and then returns its answer or throws. The shared offer builder fills a
 * SupplierOffer with displayable defaults, and PersistentCartTest imports it as well.
 */
package ru.rallerel.core.application

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.rallerel.core.offers.SupplierOffer
import ru.rallerel.core.suppliers.SupplierCapabilities
import ru.rallerel.core.suppliers.SupplierDescriptor
import ru.rallerel.core.suppliers.SupplierSearchProviding

/**
 * The supplier name is the uppercased supplier id, and the remaining positional fields are null or
 * 0L, so only the named parameters vary between offers.
 */
internal fun offer(
    supplier: String, key: String, brand: String = "MANN", article: String = "W712/75",
    name: String = "Фильтр масляный", delivery: String? = "2 дн.", stock: Int? = 5, price: String = "100",
) = SupplierOffer(supplier, supplier.uppercase(), key, null, brand, article, name, price, "RUB", stock,
    null, null, null, delivery, null, null, null, 0L)

/** Records the articles asked for and answers with [answer]. */
internal class FakeSupplier(id: String, val answer: suspend () -> List<SupplierOffer>) : SupplierSearchProviding {
    val asked = mutableListOf<String>()
    override val descriptor = SupplierDescriptor(id, id, SupplierCapabilities.Search, emptyList(), false)
    override suspend fun search(article: String): List<SupplierOffer> { asked += article; return answer() }
}

class SupplierSearchOrchestratorTest {
    @Test
    fun failuresAreReportedPerSupplierAndOnlyDisplayableUniqueOffersRemain() = runBlocking {
        val good = offer("a", "1")
        // Of these six offers only good should survive. The copy differs only in price, and the
        // others have a blank brand, an empty name, the delivery "soon", or a null delivery.
        val a = FakeSupplier("a") {
            listOf(good, good.copy(price = "90"), offer("a", "2", brand = " "), offer("a", "3", name = ""),
                offer("a", "4", delivery = "soon"), offer("a", "5", delivery = null))
        }
        // error() throws an IllegalStateException, and its message "offline" is what gets
        // reported.
        val b = FakeSupplier("b") { error("offline") }
        // This exception has no message, so the failure is reported with the class's simple name
        // instead.
        val c = FakeSupplier("c") { throw IllegalArgumentException() }
        // Delivery "3 дня" is kept, unlike "soon" above.
        val other = offer("d", "1", delivery = "3 дня")
        val d = FakeSupplier("d") { listOf(other) }
        // d.asked shows that the query is trimmed and uppercased before it reaches the suppliers.
        val result = SupplierSearchOrchestrator(listOf(a, b, c, d)).search(" w712/75 ")
        // Offers follow supplier order, and of the two duplicates the first one, priced 100, is
        // kept over the one priced 90.
        assertEquals(listOf(good, other), result.offers)
        assertEquals(listOf(SupplierSearchFailure("b", "offline"), SupplierSearchFailure("c", "IllegalArgumentException")), result.failures)
        assertEquals(listOf("W712/75"), d.asked)

        // A blank query gives an empty result without calling any supplier, so a.asked stays at
        // the one earlier search.
        assertEquals(SupplierSearchResult(emptyList(), emptyList()), SupplierSearchOrchestrator(listOf(a)).search("  "))
        assertEquals(1, a.asked.size)
    }
}
