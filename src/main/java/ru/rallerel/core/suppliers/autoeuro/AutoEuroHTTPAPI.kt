/*
 * Wraps the AutoEuro JSON HTTP API behind AutoEuroAPI. Each public method names an endpoint path
 * and query parameters and passes them to one generic request helper. That helper attaches the key
 * from the credential source, performs a GET, checks the status and unwraps the envelope's data
 * list. Failures surface as AutoEuroAPIException cases.
 */
package ru.rallerel.core.suppliers.autoeuro

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString

class AutoEuroHTTPAPI(
    private val httpClient: HttpClient,
    private val credentialSource: AutoEuroCredentialSource,
    private val baseURL: String = "https://api.autoeuro.ru/api/v2/json/",
) : AutoEuroAPI {

    override suspend fun deliveries(): List<AutoEuroDelivery> =
        request("get_deliveries/")

    /**
     * Fetches the whole delivery list on every call and returns the first entry whose name
     * contains the city text, ignoring case; otherwise it throws ChelyabinskNotFound.
     */
    suspend fun chelyabinskDelivery(): AutoEuroDelivery =
        deliveries().firstOrNull { delivery ->
            delivery.delivery_name.contains("Челябинск", ignoreCase = true)
        } ?: throw AutoEuroAPIException.ChelyabinskNotFound

    override suspend fun payers(): List<AutoEuroPayer> =
        request("get_payers/")

    override suspend fun orderStatuses(): List<AutoEuroOrderStatus> =
        request("get_statuses/")

    override suspend fun brands(article: String): List<AutoEuroBrand> =
        request("search_brands/", mapOf("code" to article))

    /**
     * with_crosses and with_offers are fixed to "1" on every search, so callers only choose brand,
     * code and delivery key.
     */
    override suspend fun offers(brand: String, code: String, deliveryKey: String): List<AutoEuroOffer> =
        request(
            path = "search_items/",
            query = mapOf(
                "brand" to brand,
                "code" to code,
                "delivery_key" to deliveryKey,
                "with_crosses" to "1",
                "with_offers" to "1",
            ),
        )

    // Responses are wrapped in an envelope; a client_state other than "OK" is reported as an API error.
    private suspend inline fun <reified T> request(
        path: String,
        query: Map<String, String> = emptyMap(),
    ): List<T> {
        // A null or whitespace-only key trims to empty and is rejected before any network call.
        val apiKey = credentialSource.apiKey()?.trim().orEmpty()
        if (apiKey.isEmpty()) {
            throw AutoEuroAPIException.MissingAPIKey
        }

        // baseURL ends with a slash and paths have none in front, so the URL becomes e.g.
        // .../json/get_deliveries/.
        val response = httpClient.get(baseURL + path) {
            header("key", apiKey)
            header(HttpHeaders.Accept, "application/json")
            query.forEach { (name, value) -> parameter(name, value) }
        }
        // A non-2xx status such as 401 throws with its numeric code before the body is read.
        if (!response.status.isSuccess()) {
            throw AutoEuroAPIException.HttpStatus(response.status.value)
        }

        val body = response.body<String>()
        // Decoding needs the reified T, which is why the helper is inline.
        val decoded = autoEuroJson.decodeFromString<AutoEuroEnvelope<List<T>>>(body)
        // A missing meta or client_state counts as success.
        val clientState = decoded.meta?.client_state
        if (clientState != null && clientState != "OK") {
            throw AutoEuroAPIException.API(clientState)
        }
        // A null data field yields an empty list rather than an error.
        return decoded.data ?: emptyList()
    }
}
