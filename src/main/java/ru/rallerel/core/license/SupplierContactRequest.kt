package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * Signed device proof plus the supplier and its identity digest; property names are the keys.
 */
@Serializable
data class SupplierContactRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val supplierId: String,
    val identityDigestHex: String,
)
