/*
 * Serializable reply carrying only whether an email code request was accepted.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class LicenseEmailCodeResponse(val accepted: Boolean)
