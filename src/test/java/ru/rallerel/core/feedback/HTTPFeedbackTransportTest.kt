/*
 * Tests HTTPFeedbackTransport with a mock engine that checks each request is a POST to the
 * feedback endpoint, records its JSON body, and replies with the next scripted status and body.
 * One test checks how a supplier-suggestion draft is laid out in the body and how the reply
 * becomes a FeedbackReceipt. The other checks that error replies throw with the server's text or a
 * fallback message.
 */
package ru.rallerel.core.feedback

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.content.TextContent
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.time.Instant
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HTTPFeedbackTransportTest {
    private val json = headersOf("Content-Type", "application/json")

    /**
     * call counts requests, so the n-th submit receives the n-th scripted answer. Bodies are
     * appended to sent in the same order.
     */
    private fun transport(vararg answers: Pair<HttpStatusCode, String>, sent: MutableList<JsonObject> = mutableListOf()): HTTPFeedbackTransport {
        var call = 0
        return HTTPFeedbackTransport(HttpClient(MockEngine { request ->
            assertEquals(HttpMethod.Post, request.method)
            assertEquals("https://api.vendor.example/api/v1/feedback", request.url.toString())
            // The cast requires the transport to send the body as serialized JSON text.
            sent += Json.parseToJsonElement((request.body as TextContent).text).jsonObject
            val (status, body) = answers[call++]
            // Every reply carries a JSON content type, even the HTML one, so the fallback depends
            // on how the body parses, not on the header.
            respond(body, status, json)
        }))
    }

    /**
     * The category follows the supplier candidate: Supplier when one is given, Bug otherwise.
     */
    private fun draft(supplier: SupplierCandidateFeedback? = null) = FeedbackDraft(
        category = if (supplier == null) FeedbackCategory.Bug else FeedbackCategory.Supplier,
        subject = "Тема",
        message = "Текст",
        contact = null,
        supplierCandidate = supplier,
        appVersion = "1.0 (1)",
        osVersion = "Android 15 (API 35)",
    )

    @Test
    fun postsSupplierSuggestionAndMapsReceipt() = runTest {
        val sent = mutableListOf<JsonObject>()
        // The first reply has an unknown extra field that mapping must ignore. The second has a
        // createdAt that is not an ISO instant.
        val transport = transport(
            HttpStatusCode.Created to """{"id":"42","status":"received","createdAt":"2026-12-16T17:00:00Z","extra":1}""",
            HttpStatusCode.Created to """{"id":"43","status":"received","createdAt":"вчера"}""",
            sent = sent,
        )
        val supplier = SupplierCandidateFeedback("Автодеталь", "https://ad.example", "Урал", true, "REST", "https://ad.example/doc", "api@ad.example")

        val receipt = transport.submit(draft(supplier))

        // createdAt is parsed as an ISO instant and stored as epoch milliseconds.
        assertEquals(FeedbackReceipt("42", "received", Instant.parse("2026-12-16T17:00:00Z").toEpochMilli()), receipt)
        val body = sent.single()
        // The category goes out lowercased as "supplier".
        assertEquals("supplier", body["category"]!!.jsonPrimitive.content)
        assertEquals("Android 15 (API 35)", body["osVersion"]!!.jsonPrimitive.content)
        // The supplier's name is also copied to the top-level supplierContext field.
        assertEquals("Автодеталь", body["supplierContext"]!!.jsonPrimitive.content)
        // The subject sits under metadata, next to the nested supplier object, not at the top
        // level.
        val metadata = body["metadata"]!!.jsonObject
        assertEquals("Тема", metadata["subject"]!!.jsonPrimitive.content)
        val sentSupplier = metadata["supplier"]!!.jsonObject
        // All seven candidate fields are sent under these keys. For hasAccount, content reads
        // "true" whether it was encoded as a boolean or a string.
        assertEquals(
            listOf("Автодеталь", "https://ad.example", "Урал", "true", "REST", "https://ad.example/doc", "api@ad.example"),
            listOf("name", "website", "region", "hasAccount", "integrationInfo", "documentationURL", "integrationContact")
                .map { sentSupplier[it]!!.jsonPrimitive.content },
        )
        // An unreadable createdAt still gives a receipt, without a time.
        assertNull(transport.submit(draft()).createdAtEpochMillis)
    }

    @Test
    fun errorAnswersThrowWithServerText() = runTest {
        val transport = transport(
            HttpStatusCode.BadRequest to """{"error":"Введите сообщение."}""",
            HttpStatusCode.BadGateway to "<html>bad gateway</html>",
        )

        // For a 400 with an error field, the exception message is that field's text.
        assertEquals("Введите сообщение.", runCatching { transport.submit(draft()) }.exceptionOrNull()!!.message)
        // A 502 whose body is not JSON gives a message starting "Не удалось отправить".
        assertTrue(runCatching { transport.submit(draft()) }.exceptionOrNull()!!.message!!.startsWith("Не удалось отправить"))
    }
}
