/*
 * Suspending contract through which a supplier reports the outcome of a connection check.
 */
package ru.rallerel.core.suppliers

interface SupplierConnectionChecking {
    suspend fun checkConnection(): SupplierConnectionResult
}
