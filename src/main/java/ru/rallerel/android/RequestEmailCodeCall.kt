/*
 * Asks license management to email a code to this address.
 */
package ru.rallerel.android

internal suspend fun MainActivity.requestEmailCodeCall(email: String) =
    applicationComposition.licenseManagement.requestEmailCode(email)
