/*
 * Runs three article lookups against one JSON-over-POST service: a producer list, a price list and
 * a pre-order search. Each public method fetches credentials and builds a filter with the provider
 * ID, the provider login and the article. It hands the filter to request, which wraps it in a
 * one-element "container" array with the service user, posts it, then checks the HTTP status, the
 * JSON syntax and any error fields. decodeContainerData then flattens every "data" array inside
 * the container into typed items. Nothing is cached between calls, so credentials are fetched
 * again each time.
 */
package ru.rallerel.core.suppliers.tradesoft

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Shared by parsing and item decoding; extra response fields are skipped instead of failing the
 * decode.
 */
internal val tradeSoftJson: Json = Json {
    ignoreUnknownKeys = true
}

public class TradeSoftHTTPAPI(
    private val httpClient: HttpClient,
    private val credentialSource: TradeSoftCredentialSource,
    private val serviceURL: String = "https://service.tradesoft.ru/3/",
) : TradeSoftAPI {
    /**
     * Passes no timeLimit, so the body carries no "timelimit" field for this action.
     */
    override suspend fun producers(article: String, providerID: String): List<TradeSoftProducer> {
        val credentials = credentials()
        val filter = buildJsonObject {
            put("provider", providerID)
            put("login", credentials.providerLogin)
            put("password", credentials.providerPassword)
            put("code", article)
        }
        val root = request(action = "GetProducerList", credentials = credentials, filter = filter)
        return decodeContainerData<TradeSoftProducer>(root)
    }

    /**
     * Sends timelimit 50 in the body, while the HTTP request itself may wait up to 65,000 ms.
     */
    override suspend fun prices(article: String, producer: String, providerID: String): List<TradeSoftPriceItem> {
        val credentials = credentials()
        val filter = buildJsonObject {
            put("provider", providerID)
            put("login", credentials.providerLogin)
            put("password", credentials.providerPassword)
            put("code", article)
            put("producer", producer)
        }
        val root = request(action = "GetPriceList", credentials = credentials, filter = filter, timeLimit = 50)
        return decodeContainerData<TradeSoftPriceItem>(root)
    }

    override suspend fun preOrderSearch(
        article: String,
        producer: String,
        itemHash: String,
        providerID: String,
    ): List<TradeSoftPriceItem> {
        val credentials = credentials()
        val filter = buildJsonObject {
            put("provider", providerID)
            put("login", credentials.providerLogin)
            put("password", credentials.providerPassword)
            put("code", article)
            put("producer", producer)
            // A hash that is blank after trimming leaves the key out entirely, so "  " acts like
            // no hash at all.
            itemHash.trim().takeIf { it.isNotEmpty() }?.let { put("itemHash", it) }
        }
        val root = request(action = "preOrderSearch", credentials = credentials, filter = filter, timeLimit = 50)
        return decodeContainerData<TradeSoftPriceItem>(root)
    }

    private suspend fun credentials(): TradeSoftCredentials {
        // Any blank field throws MissingCredentials. One fetched set supplies both the service
        // user and the provider login.
        val credentials = credentialSource.credentials()
        // user/password go in the request body as the service account, and the provider pair goes
        // inside each filter.
        if (
            credentials.user.isBlank() ||
            credentials.password.isBlank() ||
            credentials.providerLogin.isBlank() ||
            credentials.providerPassword.isBlank()
        ) {
            throw TradeSoftException.MissingCredentials
        }
        return credentials
    }

    private suspend fun request(
        action: String,
        credentials: TradeSoftCredentials,
        filter: JsonObject,
        timeLimit: Int? = null,
    ): JsonElement {
        // Example for prices:
        // {"service":"provider","action":"GetPriceList","user":…,"password":…,"timelimit":50,"container":[{filter}]}.
        val body = buildJsonObject {
            put("service", "provider")
            put("action", action)
            put("user", credentials.user)
            put("password", credentials.password)
            timeLimit?.let { put("timelimit", it) }
            put("container", buildJsonArray { add(filter) })
        }

        val response = httpClient.post(serviceURL) {
            timeout { requestTimeoutMillis = 65_000 }
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
            setBody(body.toString())
        }
        // The body is read before the status check, but a non-2xx reply throws HttpStatus carrying
        // only the code and discards the text.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw TradeSoftException.HttpStatus(response.status.value)
        // Any parse failure becomes an API exception with a fixed message, and the original error
        // is not kept.
        val json = try {
            tradeSoftJson.parseToJsonElement(text)
        } catch (error: Throwable) {
            throw TradeSoftException.API("TradeSoft \u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0405\u0421\u0453\u0420\u00bb \u0420\u0455\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u201a \u0420\u0405\u0420\u00b5\u0420\u0451\u0420\u00b7\u0420\u0406\u0420\u00b5\u0421\u0403\u0421\u201a\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0421\u201e\u0420\u0455\u0421\u0402\u0420\u0458\u0420\u00b0\u0421\u201a\u0420\u00b0.")
        }
        // Errors are checked before returning, so decoding only ever sees bodies without an error
        // field.
        checkAPIError(json)
        return json
    }

    private fun checkAPIError(root: JsonElement) {
        // Non-object roots pass here silently; decodeContainerData rejects them afterwards.
        val objectValue = root as? JsonObject ?: return
        // Checks the top-level error first, then each container object in order; the first one
        // found throws.
        errorText(objectValue)?.let { throw TradeSoftException.API(it) }
        (objectValue["container"] as? JsonArray)?.forEach { element ->
            val item = element as? JsonObject ?: return@forEach
            errorText(item)?.let { throw TradeSoftException.API(it) }
        }
    }

    /**
     * The first key present among error, message, errorMessage and error_message decides the
     * result, even when its value means "no error". For example, {"error":"","message":"x"} gives
     * null. A string is trimmed, and empty or "null" counts as none. A number gives 0 as none and
     * 5 as "TradeSoft API error: 5". JsonNull, booleans, objects and arrays give none.
     */
    private fun errorText(objectValue: JsonObject): String? {
        val value =
            objectValue["error"] ?: objectValue["message"] ?: objectValue["errorMessage"] ?: objectValue["error_message"]
                ?: return null
        if (value is JsonPrimitive) {
            if (value.isString) {
                val text = value.contentOrNull?.trim().orEmpty()
                return if (text.isNotEmpty() && !text.equals("null", ignoreCase = true)) text else null
            }
            return value.intOrNull?.takeIf { it != 0 }?.let { "TradeSoft API error: $it" }
        }
        return null
    }

    /**
     * reified lets decodeFromString use T at each call site; each item is re-serialized to text
     * and then decoded.
     */
    private inline fun <reified T> decodeContainerData(root: JsonElement): List<T> {
        val objectValue = root as? JsonObject ?: throw TradeSoftException.API("TradeSoft: \u0420\u0454\u0420\u0455\u0421\u0402\u0420\u0405\u0420\u00b5\u0420\u0406\u0420\u0455\u0420\u2116 \u0420\u0455\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u201a \u0420\u0405\u0420\u00b5 \u0421\u040f\u0420\u0406\u0420\u00bb\u0421\u040f\u0420\u00b5\u0421\u201a\u0421\u0403\u0421\u040f \u0420\u0455\u0420\u00b1\u0421\u0409\u0420\u00b5\u0420\u0454\u0421\u201a\u0420\u0455\u0420\u0458.")
        val container = objectValue["container"] as? JsonArray ?: throw TradeSoftException.API("TradeSoft: \u0420\u0406 \u0420\u0455\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u201a\u0420\u00b5 \u0420\u0455\u0421\u201a\u0421\u0403\u0421\u0453\u0421\u201a\u0421\u0403\u0421\u201a\u0420\u0406\u0421\u0453\u0420\u00b5\u0421\u201a container.")
        // Container entries that aren't objects or have no "data" array add nothing, so an empty
        // list means no data rather than an error. Item order is kept.
        return container.flatMap { element ->
            val result = element as? JsonObject ?: return@flatMap emptyList()
            val data = result["data"] as? JsonArray ?: return@flatMap emptyList()
            data.map { item ->
                try {
                    tradeSoftJson.decodeFromString<T>(item.toString())
                } catch (error: Throwable) {
                    // A single undecodable item fails the whole call, not just that item.
                    throw TradeSoftException.API("TradeSoft: \u0420\u0405\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0421\u0402\u0420\u00b0\u0420\u00b7\u0420\u0455\u0420\u00b1\u0421\u0402\u0420\u00b0\u0421\u201a\u0421\u040a \u0421\u040c\u0420\u00bb\u0420\u00b5\u0420\u0458\u0420\u00b5\u0420\u0405\u0421\u201a data: ${error.message ?: error::class.simpleName.orEmpty()}")
                }
            }
        }
    }
}
