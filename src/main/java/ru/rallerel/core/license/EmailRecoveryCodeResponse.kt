/*
 * Serializable reply holding one flag for whether the recovery code request was accepted.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class EmailRecoveryCodeResponse(
    val accepted: Boolean,
)
