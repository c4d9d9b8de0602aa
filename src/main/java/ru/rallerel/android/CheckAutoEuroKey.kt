/*
 * Runs the AutoEuro connection check on the IO dispatcher and shows the resulting status text in
 * the given view.
 */
package ru.rallerel.android

import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.checkAutoEuroKey(autoEuroCredentialStatus: TextView) {
    autoEuroCredentialStatus.text = try {
        val result = withContext(Dispatchers.IO) { applicationComposition.connectAutoEuro() }
        licenseContactStatus(result)
    } catch (error: Throwable) {
        // An error without a message gets a fixed fallback text.
        error.message ?: "Ошибка проверки АвтоЕвро."
    }
}
