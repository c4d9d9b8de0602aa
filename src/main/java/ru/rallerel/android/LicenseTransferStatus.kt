/*
 * Transfers a license using the form's channel, payment id, supplier id and source device id, plus
 * a recovery digest computed from the supplier id, and shows the resulting access status text or a
 * fixed failure message.
 */
package ru.rallerel.android

import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.transferLicenseStatus(
    licensingStatus: TextView,
    form: LicenseForm
) {
    try {
        licensingStatus.text = withContext(Dispatchers.IO) {
            val supplierId = form.supplierId
            // The digest and the transfer both run inside the IO block, so an error from either
            // reaches the Throwable catch.
            val digest = applicationComposition.recoveryDigest(supplierId)
            licenseAccessStatus(
                applicationComposition.licenseManagement.transfer(
                    form.channel,
                    form.paymentId,
                    supplierId,
                    digest,
                    form.fromDeviceId
                )
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine ends instead of showing the transfer-failure message.
        throw e
    } catch (e: Throwable) {
        licensingStatus.text = "Перенос не выполнен. Проверьте данные и соединение."
    }
}
