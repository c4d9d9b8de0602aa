/*
 * Gates search on license state. checkAccess first makes sure the device is registered and runs
 * the access check only after that succeeds, turning any non-cancellation exception into
 * CheckFailed. requireSearchAccess then throws for every outcome except an active trial or active
 * license, so callers that return from it normally may search.
 */
package ru.rallerel.core.license

import java.util.concurrent.CancellationException

class LicenseSearchGate(
    private val deviceRegistration: DeviceRegistration,
    private val accessCheck: LicenseAccessCheck,
) {
    suspend fun checkAccess(): LicenseApiResult<SupplierContactResponse> =
        try {
            when (val registration = deviceRegistration.ensureRegistered()) {
                is LicenseApiResult.Success -> accessCheck.check()
                is LicenseApiResult.Rejected -> registration
                is LicenseApiResult.CheckFailed -> registration
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the catch-all below does not swallow coroutine
            // cancellation.
            throw e
        } catch (throwable: Throwable) {
            LicenseApiResult.CheckFailed(throwable)
        }

    suspend fun requireSearchAccess() {
        when (val result = checkAccess()) {
            is LicenseApiResult.Success -> when (result.value.accessState) {
                LicenseAccessState.TRIAL_ACTIVE,
                LicenseAccessState.LICENSE_ACTIVE,
                -> Unit
                // error throws IllegalStateException with this message.
                LicenseAccessState.NO_TRIAL -> error("Trial is not active. Connect a supplier first.")
                LicenseAccessState.ACCESS_REQUIRED -> error("Active RalleRel access is required.")
            }
            is LicenseApiResult.Rejected -> error(
                result.error ?: "License server rejected access check (${result.statusCode}).",
            )
            is LicenseApiResult.CheckFailed -> throw result.cause
        }
    }
}
