package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * All six fields lack defaults, so a payload missing any key fails deserialization.
 */
@Serializable
//Signed запрос на проверку статуса ожидающей Robokassa-оплаты.
data class RobokassaPaymentStatusRequest(
    val requestId: String,
    val deviceId: String,
    val challengeId: String,
    val challenge: String,
    val signatureBase64: String,
    val transactionId: String
)
