package ru.rallerel.core.suppliers.tradesoft

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.rallerel.core.cart.CartItem

class AutoligaProviderTest {
    private val bodies = mutableListOf<String>()

    private fun http(user: String = "u", status: HttpStatusCode = HttpStatusCode.OK, reply: (String) -> String) =
        TradeSoftHTTPAPI(HttpClient(MockEngine { request ->
            bodies += (request.body as TextContent).text
            respond(reply(bodies.last()), status)
        }), object : TradeSoftCredentialSource {
            override suspend fun credentials() = TradeSoftCredentials(user, "p", "l", "lp")
        })

    private fun data(items: String) = """{"container":[{"data":[$items]}]}"""

    @Test
    fun searchNormalizesAndSkipsAFailingProducer() = runTest {
        val api = http { body ->
            when {
                "GetProducerList" in body -> data("""{"producer":"MAHLE"},{"producer":" mahle "},{"producer":"KNECHT"},{"producer":"BAD"}""")
                "\"BAD\"" in body -> """{"container":[{"error":"нет"}]}"""
                "\"MAHLE\"" in body -> data("""{"code":"OC90","producer":"MAHLE","price":512.5,"rest":" 12.7 ","deliverydays":"3/5","itemHash":" h1 "},{"price":0}""")
                else -> data("""{"code":"OC90","producer":"KNECHT","price":9,"deliverydays_min":2,"deliverydays_max":7,"direction":"ЧЛБ","return":" Possible "}""")
            }
        }
        val offers = AutoligaProvider(api) { 42L }.search(" oc90 ")
        assertEquals(listOf("h1", "KNECHT|OC90|9.0|ЧЛБ|7"), offers.map { it.supplierOfferKey })
        assertEquals(listOf(12, "3 дн.", null), offers[0].run { listOf(availableQuantity, deliveryDescription, isReturnable) })
        assertEquals(listOf(null, "7 дн.", true), offers[1].run { listOf(availableQuantity, deliveryDescription, isReturnable) })
        assertEquals(4, bodies.size)
    }

    @Test
    fun tradeSoftErrorsFailTheSearch() {
        fun fails(api: TradeSoftAPI) = assertThrows(TradeSoftException::class.java) { runBlocking { AutoligaProvider(api) { 0 }.search("OC90") } }
        assertEquals(TradeSoftException.API("Неверный логин"), fails(http { """{"error":" Неверный логин "}""" }))
        assertEquals(TradeSoftException.HttpStatus(502), fails(http(status = HttpStatusCode.BadGateway) { "" }))
        assertEquals(TradeSoftException.MissingCredentials, fails(http(user = " ") { "" }))
        assertEquals(2, bodies.size)
    }

    private var server = listOf<TradeSoftPriceItem>()
    private val fake = AutoligaProvider(object : TradeSoftAPI {
        override suspend fun producers(article: String, providerID: String) = listOf(TradeSoftProducer("MAHLE"))
        override suspend fun prices(article: String, producer: String, providerID: String) = server
        override suspend fun preOrderSearch(article: String, producer: String, itemHash: String, providerID: String) =
            server.filter { itemHash == "h1" }
    }) { 0 }

    private fun price(price: Double, rest: String) =
        TradeSoftPriceItem("OC90", "MAHLE", price, "RUB", "", rest, null, null, 3, "ЧЛБ", itemHash = "h1", itemID = "ITEM-1")

    @Test
    fun revalidateCartStates() = runTest {
        server = listOf(price(100.0, "5"))
        val item = CartItem.supplierOffer(fake.search("OC90").single(), 0).apply { quantity = 2 }
        val current = fake.revalidateCart(listOf(item, item.copy(supplierID = "autoeuro"))).single()
        assertEquals(listOf("Current", "ITEM-1"), listOf(current.state.name, current.itemID))

        server = listOf(price(100.01, "1"))
        assertEquals("Changed" to listOf("Цена: %.2f ₽ → %.2f ₽".format(100.0, 100.01), "Доступно 1 шт., в корзине 2 шт."),
            fake.revalidateCart(listOf(item)).single().let { it.state.name to it.changes })

        server = emptyList()
        assertEquals(listOf("Исходное предложение Автолиги больше не найдено."), fake.revalidateCart(listOf(item)).single().changes)
        val missing = assertThrows(IllegalStateException::class.java) { runBlocking { fake.revalidateCart(listOf(item.copy(supplierOfferKey = " "))) } }
        assertEquals("Для позиции OC90 отсутствует itemHash Автолиги.", missing.message)
    }
}
