/*
 * Serializable holder of a purchase id, license id and verification state, all plain strings.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
public data class PurchaseConfirmationResponse(
    public val purchaseId: String,
    public val licenseId: String,
    public val verificationState: String,
)
