/*
 * Runs email-code license recovery on the IO dispatcher, shows the result's status text, and
 * clears the code field only on success. Any other exception shows a fixed failure message, and
 * the apply button is re-enabled in every case.
 */
package ru.rallerel.android

import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rallerel.core.license.LicenseApiResult

internal suspend fun MainActivity.recoverByEmailAction(
    buyerAccessStatus: TextView,
    buyerCodeField: EditText,
    applyButton: Button,
    email: String,
    code: String,
) {
    try {
        val result = withContext(Dispatchers.IO) { recoverByEmailCall(email, code) }
        buyerAccessStatus.text = licenseAccessStatus(result)
        if (result is LicenseApiResult.Success) {
            buyerCodeField.setText("")
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a failed
        // activation.
        throw error
    } catch (error: Throwable) {
        buyerAccessStatus.text = "Активация не выполнена. Проверьте код и подключение."
    } finally {
        applyButton.isEnabled = true
    }
}
