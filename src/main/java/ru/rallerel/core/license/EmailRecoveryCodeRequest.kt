/*
 * Wraps a single email string in a kotlinx.serialization-serializable data class.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class EmailRecoveryCodeRequest(val email: String)
