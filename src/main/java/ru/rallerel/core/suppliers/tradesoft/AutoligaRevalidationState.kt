/*
 * Lists the three states a revalidated item can have: current, changed or unavailable.
 */
package ru.rallerel.core.suppliers.tradesoft

enum class AutoligaRevalidationState {
    Current,
    Changed,
    Unavailable,
}
