/*
 * Contract for a platform's stored device id and key operations; DeviceRegistration requires
 * identity to be non-null once bindDeviceId has run.
 */
package ru.rallerel.core.license

interface DeviceIdentityProvider {
    val platform: DevicePlatform

    suspend fun identity(): DeviceIdentity?

    suspend fun bindDeviceId(deviceId: String)

    suspend fun publicKeySpkiBase64(): String

    suspend fun sign(payload: ByteArray): String
}
