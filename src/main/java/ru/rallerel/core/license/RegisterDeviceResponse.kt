/*
 * Serializable result of registering a device: its id, platform and status.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceResponse(
    val deviceId: String,
    val platform: DevicePlatform,
    val status: String
)
