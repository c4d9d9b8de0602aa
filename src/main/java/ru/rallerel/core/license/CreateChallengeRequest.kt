/*
 * Serializable request body asking for a new challenge for a device.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class CreateChallengeRequest(
    val deviceId: String,
)
