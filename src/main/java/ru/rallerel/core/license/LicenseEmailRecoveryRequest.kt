/*
 * Serializable email recovery payload combining a device challenge and its Base64 signature with
 * the email, code and operation name.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class LicenseEmailRecoveryRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val email: String,
    val code: String,
    val operation: String,
)
