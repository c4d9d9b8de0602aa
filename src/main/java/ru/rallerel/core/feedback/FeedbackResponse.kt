/*
 * Serializable reply to a feedback submission; createdAt falls back to null when absent.
 */
package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackResponse(
    val id: String,
    val status: String,
    val createdAt: String? = null,
)
