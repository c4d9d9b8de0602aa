/*
 * Serializable enum with two values, used as the operation field of the confirmation request.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
enum class EmailRecoveryOperation {
    RESTORE,
    TRANSFER,
}
