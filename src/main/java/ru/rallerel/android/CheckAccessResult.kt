/*
 * Passes the composition's access check through to the activity and returns its license result
 * unchanged.
 */
package ru.rallerel.android

import ru.rallerel.core.license.LicenseApiResult
import ru.rallerel.core.license.SupplierContactResponse

internal suspend fun MainActivity.checkAccessResult(): LicenseApiResult<SupplierContactResponse> {
    return applicationComposition.checkAccess()
}
