package ru.rallerel.android.credentials

import ru.rallerel.core.suppliers.autoeuro.AutoEuroCredentialSource

class AndroidAutoEuroCredentialSource(private val store: AndroidCredentialStore) : AutoEuroCredentialSource {
    /**
     * Null or blank is left to AutoEuroHTTPAPI, which reports MissingAPIKey.
     */
    override suspend fun apiKey(): String? = store.read("autoeuro-api-key")
}
