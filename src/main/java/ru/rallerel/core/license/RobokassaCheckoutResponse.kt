package ru.rallerel.core.license

import kotlinx.serialization.Serializable

/**
 * Every property is required on decode because none has a default; renaming one changes its
 * serialized key.
 */
@Serializable
//DTO создания платежа в Robokassa для checkout.
data class RobokassaCheckoutResponse(
    val orderId: String,
    val transactionId: String,
    val paymentUrl: String,
    val method: String,
    val parameters: Map<String, String>
)
