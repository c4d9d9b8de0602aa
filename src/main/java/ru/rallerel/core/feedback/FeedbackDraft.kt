/*
 * Gathers the feedback fields. contact and supplierCandidate may be null, but both version strings
 * may not.
 */
package ru.rallerel.core.feedback

data class FeedbackDraft(
    val category: FeedbackCategory,
    val subject: String,
    val message: String,
    val contact: String?,
    val supplierCandidate: SupplierCandidateFeedback?,
    val appVersion: String,
    val osVersion: String,
)
