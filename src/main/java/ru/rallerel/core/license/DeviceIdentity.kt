/*
 * Holds a device's id, platform and public key in SPKI Base64 form.
 */
package ru.rallerel.core.license

data class DeviceIdentity(
    val deviceId: String,
    val platform: DevicePlatform,
    val publicKeySpkiBase64: String,
) {
    /**
     * Blank id or key throws IllegalArgumentException, so every instance carries non-blank values.
     */
    init {
        require(deviceId.isNotBlank()) { "deviceId must not be blank" }
        require(publicKeySpkiBase64.isNotBlank()) { "publicKeySpkiBase64 must not be blank" }
    }
}
