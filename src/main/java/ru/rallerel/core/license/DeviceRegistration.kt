/*
 * Makes sure the device has a server-assigned identity. A stored identity is returned as is;
 * otherwise the platform and public key are registered through LicenseApi, the returned id is
 * bound in the provider, and the identity is read back. Rejected and CheckFailed results pass
 * through unchanged.
 */
package ru.rallerel.core.license

class DeviceRegistration(
    private val licenseApi: LicenseApi,
    private val identityProvider: DeviceIdentityProvider,
) {
    suspend fun ensureRegistered(): LicenseApiResult<DeviceIdentity> {
        val existing = identityProvider.identity()
        if (existing != null) {
            return LicenseApiResult.Success(existing)
        }

        val request = RegisterDeviceRequest(
            platform = identityProvider.platform,
            publicKeySpkiBase64 = identityProvider.publicKeySpkiBase64(),
        )
        return when (val result = licenseApi.registerDevice(request)) {
            is LicenseApiResult.Success -> {
                val response = result.value
                // Checked before binding, so an id registered for another platform is never
                // stored; a mismatch throws instead of returning a result.
                require(response.platform == identityProvider.platform) {
                    "Registered device platform mismatch"
                }
                identityProvider.bindDeviceId(response.deviceId)
                // Reading back from the provider makes success reflect what was actually
                // persisted.
                val bound = requireNotNull(identityProvider.identity()) {
                    "Device identity was not persisted"
                }
                LicenseApiResult.Success(bound)
            }
            is LicenseApiResult.Rejected -> result
            is LicenseApiResult.CheckFailed -> result
        }
    }
}
