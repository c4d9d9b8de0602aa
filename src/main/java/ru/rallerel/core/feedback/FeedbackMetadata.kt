package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

/**
 * Visible within the module; supplier is nullable alongside the required subject.
 */
@Serializable
internal data class FeedbackMetadata(
    val subject: String,
    val supplier: SupplierMetadata?,
)
