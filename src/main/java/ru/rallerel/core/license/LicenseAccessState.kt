/*
 * Serializable enum of four license access states, from no trial to an active license.
 */
package ru.rallerel.core.license

import kotlinx.serialization.Serializable

@Serializable
enum class LicenseAccessState {
    NO_TRIAL,
    TRIAL_ACTIVE,
    ACCESS_REQUIRED,
    LICENSE_ACTIVE,
}
