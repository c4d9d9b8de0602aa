/*
 * Serializable request body that starts a Robokassa checkout for one device.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * Carries a challenge id and challenge, a Base64 signature string and the buyer's email.
 */
@Serializable
data class RobokassaCheckoutRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val buyerEmail: String
)
