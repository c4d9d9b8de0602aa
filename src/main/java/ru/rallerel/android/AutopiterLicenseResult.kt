/*
 * Passes the composition's Autopiter connection call through to the activity and returns its
 * license result unchanged.
 */
package ru.rallerel.android

import ru.rallerel.core.license.LicenseApiResult
import ru.rallerel.core.license.SupplierContactResponse

internal suspend fun MainActivity.autopiterLicenseResult(): LicenseApiResult<SupplierContactResponse> {
    return applicationComposition.connectAutopiter()
}
