/*
 * Carries a transfer request, serializable with kotlinx.serialization: the target and source
 * device IDs, a challenge with its Base64 signature, and purchase details.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTransferRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val channel: PurchaseChannel,
    val transactionId: String,
    val supplierId: String,
    val identityDigestHex: String,
    val fromDeviceId: String
)
