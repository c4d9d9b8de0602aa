package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * State of a pending website payment as the main screen shows it; no field has a default.
 */
@Serializable
data class RobokassaPaymentStatusResponse(
    val transactionId: String,
    val status: String,
)
