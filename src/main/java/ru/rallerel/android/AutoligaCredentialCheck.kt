/*
 * Runs the Autoliga connection check on the IO dispatcher and shows the outcome in the status
 * label. Only a confirmed connection saves the enabled preference and turns the switch on. An
 * unconfirmed result or a thrown error changes only the label.
 */
package ru.rallerel.android

import android.widget.Switch
import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.checkAutoliga(
    autoligaSwitch: Switch,
    autoligaCredentialStatus: TextView
) {
    try {
        // After the IO work the code resumes on the caller's context, so the widget updates below
        // rely on the caller running on the main thread.
        val result = withContext(Dispatchers.IO) {
            fetchAutoligaConnection()
        }
        if (result.isConnected) {
            applicationComposition.preferences.autoligaEnabled = true
            autoligaSwitch.isChecked = true
            autoligaCredentialStatus.text =
                "Автолига подключена. Доступ к поиску проверяется отдельно, включая вход разработчика."
        } else {
            autoligaCredentialStatus.text =
                "Подключение не подтверждено: ${result.message}"
        }
    } catch (error: Throwable) {
        autoligaCredentialStatus.text =
            "Не удалось проверить Автолигу. Проверьте доступ и соединение."
    }
}
