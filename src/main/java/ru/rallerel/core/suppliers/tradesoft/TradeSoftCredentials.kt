/*
 * Holds the user and provider login and password pairs as strings.
 */
package ru.rallerel.core.suppliers.tradesoft

data class TradeSoftCredentials(
    val user: String,
    val password: String,
    val providerLogin: String,
    val providerPassword: String,
)
