/*
 * Checks AutopiterHTTPAPI's SOAP traffic against a MockEngine. The engine logs each operation with
 * its Cookie header, plus each request body, and answers by operation. The session store is shared
 * by every api() built in one test, so the cookie that Authorization sets is seen by the later
 * calls. The tests cover the cookie flow, XML escaping, price parsing, refused or blank
 * credentials and non-2xx statuses.
 */
package ru.rallerel.core.suppliers.autopiter

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AutopiterHTTPAPITest {
    private val sessions = InMemoryAutopiterSessionStore()
    private val calls = mutableListOf<Pair<String, String?>>()
    private val bodies = mutableListOf<String>()

    /**
     * Wraps a result in Envelope/Body/<op>Response/<op>Result under the autopiter.ru namespace.
     */
    private fun soap(operation: String, result: String) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soap:Body><${operation}Response xmlns=\"http://www.autopiter.ru/\"><${operation}Result>$result" +
            "</${operation}Result></${operation}Response></soap:Body></soap:Envelope>"

    /**
     * The "<" in the default password checks that it is escaped in the XML body.
     */
    private fun api(
        userID: String = "user",
        password: String = "p<ss",
        authorized: String = "true",
        status: HttpStatusCode = HttpStatusCode.OK,
    ): AutopiterHTTPAPI {
        val engine = MockEngine { request ->
            val operation = request.headers["SOAPAction"]!!.removeSurrounding("\"").substringAfterLast('/')
            calls += operation to request.headers[HttpHeaders.Cookie]
            bodies += (request.body as TextContent).text
            // Every request must be sent as text/xml in UTF-8.
            assertEquals("text/xml; charset=utf-8", request.body.contentType.toString())
            // Both authorization operations return the authorized flag, FindCatalog returns one
            // catalog row, and any other operation gets one price row.
            val body = when (operation) {
                "Authorization", "IsAuthorization" -> soap(operation, authorized)
                "FindCatalog" -> soap(
                    operation,
                    "<SearchCatalogModel><ArticleId>42</ArticleId><CatalogName>MAHLE</CatalogName>" +
                        "<Name>Фильтр</Name><Number>OC90</Number><SalesRating>7</SalesRating></SearchCatalogModel>",
                )
                else -> soap(
                    operation,
                    "<PriceSearchModel><DetailUid>d1</DetailUid><SellerId>5</SellerId><Number>OC90</Number>" +
                        "<CatalogName>MAHLE</CatalogName><Name>Фильтр</Name><NumberOfAvailable>3</NumberOfAvailable>" +
                        "<SalePrice>512.50</SalePrice><DeliveryDate>1970-01-02T00:00:01</DeliveryDate>" +
                        "<CurrencyName>RUB</CurrencyName></PriceSearchModel>",
                )
            }
            // A cookie is set only by a successful Authorization.
            val cookie = if (operation == "Authorization" && authorized == "true") {
                headersOf(HttpHeaders.SetCookie, "AuthCoocies=tok; path=/")
            } else {
                headersOf()
            }
            respond(body, status, cookie)
        }
        val source = object : AutopiterCredentialSource {
            override suspend fun credentials() = AutopiterCredentials(userID, password)
        }
        return AutopiterHTTPAPI(HttpClient(engine), source, sessions)
    }

    @Test
    fun connectionCheckAuthorizesOnceThenSendsCookieAndReadsCatalog() = runTest {
        val api = api()
        // The connection check runs Authorization and then IsAuthorization.
        assertTrue(AutopiterProvider(api) { 0L }.checkConnection().isConnected)
        val catalog = api.findCatalog("OC90")

        assertEquals(listOf(AutopiterCatalogItem(42L, "MAHLE", "Фильтр", "OC90", 7)), catalog)
        // The first call goes out without a cookie; later ones send only name=value, without the
        // path attribute.
        assertEquals(
            listOf("Authorization" to null, "IsAuthorization" to "AuthCoocies=tok", "FindCatalog" to "AuthCoocies=tok"),
            calls,
        )
        // "p<ss" goes out as "p&lt;ss", and Save is always true.
        assertTrue(bodies[0].contains("<UserID>user</UserID><Password>p&lt;ss</Password><Save>true</Save>"))
        assertTrue(bodies[2].contains("<FindCatalog xmlns=\"http://www.autopiter.ru/\"><Number>OC90</Number>"))
        // The store keeps the bare value "tok".
        assertEquals("tok", sessions.authorizationCookie())
    }

    @Test
    fun refusedAuthorizationThrowsAndKeepsNoCookie() = runTest {
        val error = runCatching { api(authorized = "false").ensureAuthorized() }.exceptionOrNull()

        // A "false" answer throws AuthorizationRejected and stores no cookie.
        assertEquals(AutopiterException.AuthorizationRejected, error)
        assertNull(sessions.authorizationCookie())
    }

    @Test
    fun blankCredentialsFailBeforeAnyRequest() = runTest {
        // A blank password fails before any request is sent.
        val error = runCatching { api(password = " ").findCatalog("OC90") }.exceptionOrNull()

        assertEquals(AutopiterException.MissingCredentials, error)
        assertTrue(calls.isEmpty())
    }

    @Test
    fun priceAnswerIsParsed() = runTest {
        // getPrice authorizes first, so its own body is bodies[1].
        val prices = api().getPrice(42L, 1)

        assertEquals("d1", prices.single().detailUID)
        assertEquals("512.50", prices.single().salePrice)
        // 1970-01-02T00:00:01 is read as UTC: 86,400,000 + 1,000 ms.
        assertEquals(86_401_000L, prices.single().deliveryDateEpochMillis)
        assertTrue(bodies[1].contains("<ArticleId>42</ArticleId><SearchCross>1</SearchCross>"))
    }

    @Test
    fun non2xxStatusGivesHTTPStatus() = runTest {
        // A 500 from the first call surfaces as HTTPStatus(500).
        val error = runCatching { api(status = HttpStatusCode.InternalServerError).ensureAuthorized() }.exceptionOrNull()

        assertEquals(AutopiterException.HTTPStatus(500), error)
    }
}
