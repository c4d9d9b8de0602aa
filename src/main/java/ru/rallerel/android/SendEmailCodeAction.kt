/*
 * Requests an email code on the IO dispatcher and maps each result variant to its own status
 * message. Any other exception shows a connection error, and the apply button is re-enabled in
 * every case.
 */
package ru.rallerel.android

import android.widget.Button
import android.widget.TextView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rallerel.core.license.LicenseApiResult

internal suspend fun MainActivity.sendEmailCodeAction(
    buyerAccessStatus: TextView,
    applyButton: Button,
    email: String,
) {
    try {
        val result = withContext(Dispatchers.IO) { requestEmailCodeCall(email) }
        // The when covers Success, Rejected and CheckFailed with no else branch.
        buyerAccessStatus.text = when (result) {
            is LicenseApiResult.Success ->
                "Если для этого адреса есть подтверждённая покупка, письмо с кодом будет отправлено. Код действует 10 минут."
            is LicenseApiResult.Rejected ->
                "Не удалось отправить код. Повторите позже."
            is LicenseApiResult.CheckFailed ->
                "Сервер недоступен. Проверьте соединение."
        }
    } catch (error: CancellationException) {
        // Rethrown so cancellation is not reported as a failure.
        throw error
    } catch (error: Throwable) {
        buyerAccessStatus.text = "Не удалось связаться с сервером."
    } finally {
        applyButton.isEnabled = true
    }
}
