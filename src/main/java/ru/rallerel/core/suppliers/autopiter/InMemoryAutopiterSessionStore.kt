/*
 * Keeps the authorization cookie in a plain field for the life of the instance; saving null clears
 * it like clearAuthorizationCookie.
 */
package ru.rallerel.core.suppliers.autopiter

class InMemoryAutopiterSessionStore : AutopiterSessionStore {
    private var cookie: String? = null

    override suspend fun authorizationCookie(): String? = cookie

    override suspend fun saveAuthorizationCookie(value: String?) {
        cookie = value
    }

    override suspend fun clearAuthorizationCookie() {
        cookie = null
    }
}
