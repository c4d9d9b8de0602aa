package ru.rallerel.core.suppliers.autopiter

/** Хранит только cookie авторизации. Логин и пароль в это хранилище не попадают. */
interface AutopiterSessionStore {
    /**
     * Returns null when no cookie is saved or it was cleared.
     */
    suspend fun authorizationCookie(): String?

    suspend fun saveAuthorizationCookie(value: String?)

    suspend fun clearAuthorizationCookie()
}
