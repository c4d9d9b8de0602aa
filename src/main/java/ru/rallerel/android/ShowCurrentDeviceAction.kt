/*
 * Puts the current device id from a Rejected result into the field; any other result throws
 * ClassCastException.
 */
package ru.rallerel.android

import android.widget.EditText

import ru.rallerel.core.license.LicenseApiResult
import ru.rallerel.core.license.SupplierContactResponse

internal fun showCurrentDeviceAction(
    sourceDevice: EditText,
    result: LicenseApiResult<SupplierContactResponse>,
) {
    sourceDevice.setText((result as LicenseApiResult.Rejected).currentDeviceId)
}
