/*
 * Gates supplier contact on device registration: ensureRegistered runs first, and a Rejected or
 * CheckFailed result is returned unchanged without contacting; only Success lets the call reach
 * supplierContact.
 */
package ru.rallerel.core.license

class SupplierLicenseCoordinator(
    private val deviceRegistration: DeviceRegistration,
    private val supplierContact: LicenseSupplierContact,
) {
    suspend fun successfulContact(
        supplierId: String,
        identityDigestHex: String,
    ): LicenseApiResult<SupplierContactResponse> {
        when (val registration = deviceRegistration.ensureRegistered()) {
            is LicenseApiResult.Rejected -> return registration
            is LicenseApiResult.CheckFailed -> return registration
            is LicenseApiResult.Success -> Unit
        }

        return supplierContact.successfulContact(
            supplierId = supplierId,
            identityDigestHex = identityDigestHex,
        )
    }
}
