/*
 * Per-item result: unchanged, changed in some checked field, or offer gone.
 */
package ru.rallerel.core.orders.autoeuro

enum class AutoEuroRevalidationState {
    Current,
    Changed,
    Unavailable,
}
