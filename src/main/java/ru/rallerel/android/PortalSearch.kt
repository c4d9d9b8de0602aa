/*
 * Queries the Autoliga portal by normalized number and brand, then reports the outcome on the
 * event channel as a Portal event.
 */
package ru.rallerel.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel

import ru.rallerel.core.application.SupplierSearchFailure

internal suspend fun searchPortal(
    composition: AndroidApplicationComposition,
    normalized: String,
    brand: String,
    events: Channel<AndroidSearchEvent>,
) {
    // A failed search still yields an event with no offers, so the receiver always gets exactly
    // one Portal event per call.
    val event = try {
        AndroidSearchEvent.Portal(
            offers = composition.autoligaPortalSearch.search(normalized, brand),
            failure = null,
        )
    } catch (error: CancellationException) {
        // Rethrown so cancelling the enclosing search stops this task instead of being reported as
        // a portal failure.
        throw error
    } catch (error: Exception) {
        AndroidSearchEvent.Portal(
            offers = emptyList(),
            failure = SupplierSearchFailure(
                "autoliga",
                if (error is IllegalStateException) {
                    // Only IllegalStateException messages are shown to the user; any other
                    // exception gets the generic unavailable text.
                    error.message ?: "Портал Автолиги не ответил"
                } else {
                    "Портал Автолиги недоступен"
                },
            ),
        )
    }
    // send suspends until the channel accepts the event.
    events.send(event)
}
