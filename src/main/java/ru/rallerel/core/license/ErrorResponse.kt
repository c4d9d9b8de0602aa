/*
 * Serializable error body whose two optional fields default to null when absent.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String? = null,
    val currentDeviceId: String? = null,
)
