/*
 * Declares the suspending license operations; each wraps its response in LicenseApiResult so
 * callers branch on success, rejection or a failed check.
 */
package ru.rallerel.core.license

interface LicenseApi {
    suspend fun checkAccess(request: AccessCheckRequest): LicenseApiResult<SupplierContactResponse>
    suspend fun createChallenge(request: CreateChallengeRequest): LicenseApiResult<CreateChallengeResponse>
    suspend fun registerDevice(request: RegisterDeviceRequest): LicenseApiResult<RegisterDeviceResponse>
    suspend fun successfulSupplierContact(request: SupplierContactRequest): LicenseApiResult<SupplierContactResponse>
}
