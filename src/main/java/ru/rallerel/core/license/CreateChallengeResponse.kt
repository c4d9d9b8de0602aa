/*
 * Serializable pair of a challenge identifier and its challenge text.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class CreateChallengeResponse(
    val challengeId: String,
    val challenge: String,
)
