/*
 * Models one license call's outcome: a value, a rejection with its status code, or a failure
 * holding its cause.
 */
package ru.rallerel.core.license

/**
 * Covariant T lets the Nothing-typed cases stand in for any result type.
 */
sealed interface LicenseApiResult<out T> {
    data class Success<T>(val value: T) : LicenseApiResult<T>

    data class Rejected(
        val statusCode: Int,
        val error: String?,
        val currentDeviceId: String? = null,
    ) : LicenseApiResult<Nothing>

    data class CheckFailed(
        val cause: Throwable,
    ) : LicenseApiResult<Nothing>
}
