/*
 * Serializable request pairing a DevicePlatform value with a public key string.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
public data class RegisterDeviceRequest(
    val platform: DevicePlatform,
    val publicKeySpkiBase64: String,
)
