/*
 * Asks the developer login to send a code for the given address on an IO thread, and shows its
 * reply, or a fixed failure message, in the developer status view.
 */
package ru.rallerel.android

import android.widget.Button
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.requestDeveloperCode(
    developerStatus: TextView,
    applyButton: Button,
    address: String
) {
    try {
        developerStatus.text = withContext(Dispatchers.IO) {
            applicationComposition.developerLogin.requestCode(address)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        developerStatus.text = "Не удалось отправить запрос. Проверьте интернет."
    } finally {
        // Runs after success, failure or cancellation, so the button is re-enabled in every case.
        applyButton.isEnabled = true
    }
}
