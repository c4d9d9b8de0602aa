package ru.rallerel.android.credentials

import ru.rallerel.core.suppliers.autopiter.AutopiterCredentialSource
import ru.rallerel.core.suppliers.autopiter.AutopiterCredentials

class AndroidAutopiterCredentialSource(private val store: AndroidCredentialStore) : AutopiterCredentialSource {
    /**
     * A value never written comes back blank, which the Autopiter API reports as MissingCredentials.
     */
    override suspend fun credentials(): AutopiterCredentials = AutopiterCredentials(
        userID = store.read("autopiter-user-id").orEmpty(),
        password = store.read("autopiter-password").orEmpty()
    )
}
