package ru.rallerel.core.feedback

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.time.Instant
import kotlinx.serialization.json.Json

private val feedbackJson = Json { ignoreUnknownKeys = true }

/**
 * Posts drafts to the app server's feedback endpoint. A non-2xx answer throws with the server's
 * error text, which the form shows as is.
 */
class HTTPFeedbackTransport(private val httpClient: HttpClient) : FeedbackTransport {
    override suspend fun submit(feedback: FeedbackDraft): FeedbackReceipt {
        val response = httpClient.post("https://api.vendor.example/api/v1/feedback") {
            contentType(ContentType.Application.Json)
            setBody(feedbackJson.encodeToString(FeedbackRequest.serializer(), FeedbackRequest.from(feedback)))
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            val error = runCatching { feedbackJson.decodeFromString(ServerError.serializer(), body).error }.getOrNull()
            throw IllegalStateException(error ?: "Не удалось отправить обращение (HTTP ${response.status.value}).")
        }
        val decoded = feedbackJson.decodeFromString(FeedbackResponse.serializer(), body)
        // A missing or unreadable createdAt becomes null rather than failing the whole receipt.
        val createdAt = decoded.createdAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        return FeedbackReceipt(decoded.id, decoded.status, createdAt)
    }
}
