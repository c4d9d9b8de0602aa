/*
 * Outcome of rechecking a cart line: unchanged, changed, or offer gone.
 */
package ru.rallerel.core.orders.autopiter

enum class AutopiterRevalidationState { Current, Changed, Unavailable }
