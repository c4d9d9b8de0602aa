/*
 * Serializable supplier-contact reply holding access state, trial id and times, server time and a
 * Base64 signature.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class SupplierContactResponse(
    val accessState: LicenseAccessState,
    val trialId: String,
    val trialActivatedAt: String,
    val trialExpiresAt: String,
    val serverTime: String,
    val decisionSignatureBase64: String,
)
