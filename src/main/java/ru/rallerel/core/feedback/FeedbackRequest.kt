/*
 * Maps a FeedbackDraft into the serializable request body, turning the category into its raw value
 * and copying the text fields unchanged. The supplier candidate is written twice: its name alone
 * goes into supplierContext, and all its fields are nested under metadata.supplier. When there is
 * no candidate, both are null.
 */
package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackRequest(
    val category: String,
    val message: String,
    val contact: String?,
    val appVersion: String,
    val osVersion: String,
    val supplierContext: String?,
    val metadata: FeedbackMetadata,
) {
    companion object {
        /**
         * Reads supplierCandidate with safe calls, so a draft without one still yields a request
         * whose metadata carries its subject.
         */
        fun from(feedback: FeedbackDraft): FeedbackRequest = FeedbackRequest(
            category = feedback.category.rawValue,
            message = feedback.message,
            contact = feedback.contact,
            appVersion = feedback.appVersion,
            osVersion = feedback.osVersion,
            supplierContext = feedback.supplierCandidate?.supplierName,
            metadata = FeedbackMetadata(
                subject = feedback.subject,
                supplier = feedback.supplierCandidate?.let {
                    SupplierMetadata(
                        name = it.supplierName,
                        website = it.website,
                        region = it.region,
                        hasAccount = it.hasAccount,
                        integrationInfo = it.integrationInfo,
                        documentationURL = it.documentationURL,
                        integrationContact = it.integrationContact,
                    )
                },
            ),
        )
    }
}
