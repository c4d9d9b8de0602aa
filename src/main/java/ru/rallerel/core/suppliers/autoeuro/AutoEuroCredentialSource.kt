/*
 * Its single abstract method lets a lambda supply the possibly missing API key.
 */
package ru.rallerel.core.suppliers.autoeuro

fun interface AutoEuroCredentialSource {
    suspend fun apiKey(): String?
}
