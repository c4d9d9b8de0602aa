/*
 * Serializable request carrying device and challenge-signature fields plus an email, a code and
 * the recovery operation to perform.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class EmailRecoveryConfirmationRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val email: String,
    val code: String,
    val operation: EmailRecoveryOperation,
)
