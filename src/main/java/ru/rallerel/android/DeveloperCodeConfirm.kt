/*
 * Sends the address and entered code to the developer login on an IO thread, then shows the
 * returned text, or a fixed failure message, in the developer status view.
 */
package ru.rallerel.android

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.confirmDeveloperCode(
    developerCode: EditText,
    developerStatus: TextView,
    applyButton: Button,
    address: String,
    code: String
) {
    try {
        val status = withContext(Dispatchers.IO) {
            applicationComposition.developerLogin.confirmCode(address, code)
        }
        // Runs only when the call returns; if it throws, the entered code stays in the field.
        developerCode.text.clear()
        developerStatus.text = status
        // A confirmed login is also shown in the main status line
        if (status == "Доступ разработчика для Android подтверждён. Поиск открыт.") {
            statusView.text = status
        }
    } catch (e: CancellationException) {
        // Rethrown so the catch-all below does not report a cancelled coroutine as a login
        // failure.
        throw e
    } catch (e: Throwable) {
        developerStatus.text = "Не удалось выполнить вход. Проверьте соединение."
    } finally {
        // Runs after success, failure or cancellation, so the button is re-enabled in every case.
        applyButton.isEnabled = true
    }
}
