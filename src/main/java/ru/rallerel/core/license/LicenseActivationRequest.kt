/*
 * Serializable payload pairing a device's base64 signature over a challenge with a purchase,
 * tagged by request and challenge ids.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class LicenseActivationRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val purchaseId: String,
)
