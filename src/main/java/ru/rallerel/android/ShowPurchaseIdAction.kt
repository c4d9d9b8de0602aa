/*
 * Puts the purchase id from a Success result into the field; any other result throws
 * ClassCastException.
 */
package ru.rallerel.android

import android.widget.EditText

import ru.rallerel.core.license.LicenseApiResult
import ru.rallerel.core.license.PurchaseConfirmationResponse

internal fun showPurchaseIdAction(
    purchaseField: EditText,
    result: LicenseApiResult<PurchaseConfirmationResponse>,
) {
    purchaseField.setText((result as LicenseApiResult.Success).value.purchaseId)
}
