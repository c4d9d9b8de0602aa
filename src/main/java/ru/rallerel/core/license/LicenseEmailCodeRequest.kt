/*
 * Serializable body holding only the email address for an email-code license request.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class LicenseEmailCodeRequest(
    val email: String,
)
