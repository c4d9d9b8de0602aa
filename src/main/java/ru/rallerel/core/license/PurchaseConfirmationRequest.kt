/*
 * Carries the same signed challenge fields as the supplier contact request, plus a purchase
 * channel and a transaction id.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseConfirmationRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val channel: PurchaseChannel,
    val transactionId: String,
)
