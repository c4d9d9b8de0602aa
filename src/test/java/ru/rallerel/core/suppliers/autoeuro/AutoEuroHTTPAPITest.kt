/*
 * Checks AutoEuroHTTPAPI's order-status call: key handling, URL building, decoding, and how HTTP
 * and API errors map to exceptions.
 */
package ru.rallerel.core.suppliers.autoeuro

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import java.io.File
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AutoEuroHTTPAPITest {
    @Test
    fun orderStatusesFromTheStandIn() = runBlocking {
        val key = Properties().apply { File("stubs/credentials.properties").reader().use { load(it) } }.getProperty("autoeuro-api-key")
        val statuses = AutoEuroHTTPAPI(HttpClient(Android), { key }).orderStatuses()
        assertEquals(listOf(1, 2, 3), statuses.map { it.id })
        assertEquals("Новый", statuses[0].name)
    }

    @Test
    fun orderStatusesErrorPaths() = runTest {
        val urls = mutableListOf<String>()
        // Each request logs its URL and "key" header; the reply carries status_id as a string and
        // the given client_state.
        fun api(key: String?, status: HttpStatusCode = HttpStatusCode.OK, state: String = "OK") =
            AutoEuroHTTPAPI(HttpClient(MockEngine { request ->
                urls += "${request.url} ${request.headers["key"]}"
                respond("""{"META":{"client_state":"$state"},"DATA":[{"status_id":"4","group":"g","name":"n","description":"d"}]}""", status)
            }), { key }, "https://h/")
        assertEquals(4, api(" k ").orderStatuses().single().id)
        assertEquals(listOf("https://h/get_statuses/ k"), urls)
        // A blank key throws before any request is made.
        assertThrows(AutoEuroAPIException.MissingAPIKey::class.java) { runBlocking { api("  ").orderStatuses() } }
        // A 401 status compares equal to HttpStatus(401).
        assertEquals(AutoEuroAPIException.HttpStatus(401),
            assertThrows(AutoEuroAPIException::class.java) { runBlocking { api("k", HttpStatusCode.Unauthorized).orderStatuses() } })
        // A 200 answer whose client_state is not OK still throws API with that state.
        assertEquals(AutoEuroAPIException.API("KEY_BLOCKED"),
            assertThrows(AutoEuroAPIException::class.java) { runBlocking { api("k", state = "KEY_BLOCKED").orderStatuses() } })
        // Three requests in total: the blank-key call made none.
        assertEquals(3, urls.size)
    }
}
