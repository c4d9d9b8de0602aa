package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; supplier is nullable alongside the required subject.
 */
@Serializable
private data class FeedbackMetadata(
    val subject: String,
    val supplier: SupplierMetadata?,
)
