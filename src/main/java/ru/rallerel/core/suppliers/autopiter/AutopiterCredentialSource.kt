package ru.rallerel.core.suppliers.autopiter

/**
 * Источник учётных данных Autopiter.
 */
interface AutopiterCredentialSource {
    /**
     * Suspending lets an implementation read stored values without blocking the caller.
     */
    suspend fun credentials(): AutopiterCredentials
}
