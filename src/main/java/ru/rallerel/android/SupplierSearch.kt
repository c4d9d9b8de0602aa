/*
 * Runs one supplier's search under a shared concurrency limit and a 60-second timeout, then
 * reports the outcome on the channel as a Standard event. Timeouts and ordinary exceptions become
 * events with no offers and a failure message, while other cancellations propagate.
 */
package ru.rallerel.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeout

import ru.rallerel.core.application.SupplierSearchFailure
import ru.rallerel.core.suppliers.SupplierSearchProviding

private suspend fun searchSupplier(
    permits: Semaphore,
    index: Int,
    source: SupplierSearchProviding,
    events: Channel<AndroidSearchEvent>,
    normalized: String,
) {
    val event = try {
        // The semaphore limits how many suppliers are queried at once.
        permits.acquire()
        // The timeout starts only after a permit is held, so time spent waiting for a permit does
        // not count toward the 60 seconds.
        val offers = try {
            withTimeout(60_000L) { source.search(normalized) }
        } finally {
            // Released in finally so a timeout or error still frees the permit; acquire sits
            // outside this try, so a cancelled acquire never releases.
            permits.release()
        }
        AndroidSearchEvent.Standard(index, offers, null)
    } catch (error: TimeoutCancellationException) {
        // This clause must precede the CancellationException one, because
        // TimeoutCancellationException is a CancellationException and would otherwise be rethrown.
        AndroidSearchEvent.Standard(
            index = index,
            offers = emptyList(),
            failure = SupplierSearchFailure(
                source.descriptor.id,
                "Превышено время ожидания поставщика (60 секунд)",
            ),
        )
    } catch (error: CancellationException) {
        // Other cancellations propagate so the whole search can be stopped.
        throw error
    } catch (error: Exception) {
        // Ordinary failures keep the supplier's index, so the receiver can match them to the
        // supplier.
        AndroidSearchEvent.Standard(
            index = index,
            offers = emptyList(),
            failure = SupplierSearchFailure(
                source.descriptor.id,
                error.message ?: "Поставщик не ответил",
            ),
        )
    }
    // Exactly one event is sent per supplier, whether it succeeded, failed or timed out.
    events.send(event)
}
