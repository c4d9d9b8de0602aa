package ru.rallerel.core.suppliers.autopiter

/**
 * Учётные данные Autopiter.
 */
data class AutopiterCredentials(
    val userID: String,
    val password: String,
)
