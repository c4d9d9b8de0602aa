/*
 * Serializable wrapper carrying a single error message string, visible only inside this module.
 */
package ru.rallerel.core.feedback

import kotlinx.serialization.Serializable

@Serializable
internal data class ServerError(val error: String)
