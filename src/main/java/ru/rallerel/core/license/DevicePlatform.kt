/*
 * Serializable set of platforms a device can register as.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
enum class DevicePlatform {
    ANDROID,
    WINDOWS,
}
