/*
 * Sends email and code to recoverByEmail, third argument false.
 */
package ru.rallerel.android

internal suspend fun MainActivity.recoverByEmailCall(email: String, code: String) =
    applicationComposition.licenseManagement.recoverByEmail(
        email,
        code,
        false,
    )
