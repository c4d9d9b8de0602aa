/*
 * Checks the Autopiter license contact on the IO dispatcher and writes the formatted result, or
 * the error, into the status label.
 */
package ru.rallerel.android

import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.checkAutopiter(
    autopiterCredentialStatus: TextView
) {
    try {
        val result = withContext(Dispatchers.IO) {
            autopiterLicenseResult()
        }
        autopiterCredentialStatus.text = licenseContactStatus(result)
    } catch (error: Throwable) {
        // A thrown error shows its own message, and a fixed text only when that message is null.
        autopiterCredentialStatus.text =
            error.message ?: "Ошибка проверки Autopiter."
    }
}
