/*
 * Holds the licensing form's channel and identifiers, passed as input to license actions.
 */
package ru.rallerel.android

import ru.rallerel.core.license.PurchaseChannel

data class LicenseForm(
    val channel: PurchaseChannel,
    val paymentId: String,
    val purchaseId: String,
    val supplierId: String,
    val fromDeviceId: String,
)
