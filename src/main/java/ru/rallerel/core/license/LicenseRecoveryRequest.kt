/*
 * Bundles a device, a challenge and its Base64 signature with a purchase channel, transaction,
 * supplier and identity digest as a kotlinx-serializable value.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class LicenseRecoveryRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val channel: PurchaseChannel,
    val transactionId: String,
    val supplierId: String,
    val identityDigestHex: String,
)
