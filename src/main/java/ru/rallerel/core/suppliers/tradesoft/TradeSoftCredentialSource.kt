/*
 * Supplies TradeSoftCredentials on demand through a suspending call.
 */
package ru.rallerel.core.suppliers.tradesoft

interface TradeSoftCredentialSource {
    suspend fun credentials(): TradeSoftCredentials
}
