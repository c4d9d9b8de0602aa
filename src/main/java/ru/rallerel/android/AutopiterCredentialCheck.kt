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
    } catch (expected: Throwable) {
        // Shows the exception's own message, with generic text when it has none.
        autopiterCredentialStatus.text =
            expected.message ?: "Ошибка проверки Autopiter."
    }
}
