/*
 * Serializable request body carrying a device's signature over an issued challenge.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class AccessCheckRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
)
