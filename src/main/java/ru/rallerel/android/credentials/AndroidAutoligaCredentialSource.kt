package ru.rallerel.android.credentials

import ru.rallerel.core.suppliers.tradesoft.TradeSoftCredentialSource
import ru.rallerel.core.suppliers.tradesoft.TradeSoftCredentials

class AndroidAutoligaCredentialSource(private val store: AndroidCredentialStore) : TradeSoftCredentialSource {
    /**
     * The Autoliga account is the TradeSoft provider account; a value never written comes back
     * blank, which TradeSoftHTTPAPI reports as MissingCredentials.
     */
    override suspend fun credentials(): TradeSoftCredentials = TradeSoftCredentials(
        user = store.read("tradesoft-user").orEmpty(),
        password = store.read("tradesoft-password").orEmpty(),
        providerLogin = store.read("autoliga-login").orEmpty(),
        providerPassword = store.read("autoliga-password").orEmpty()
    )
}
