/*
 * Runs a license action on the IO dispatcher and shows its returned text, or a generic failure
 * message, then re-enables the apply button.
 */
package ru.rallerel.android

import android.widget.Button
import android.widget.TextView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runLicenseAction(
    licensingStatus: TextView,
    applyButton: Button,
    action: suspend (LicenseForm) -> String,
    input: LicenseForm,
) {
    try {
        licensingStatus.text = withContext(Dispatchers.IO) { action(input) }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing the failure
        // text.
        throw error
    } catch (error: Throwable) {
        licensingStatus.text = "Не удалось выполнить действие. Проверьте данные и соединение."
    } finally {
        // This runs on success, failure and cancellation alike.
        applyButton.isEnabled = true
    }
}
