package ru.rallerel.android.credentials

import android.content.Context
import android.content.SharedPreferences

class AndroidCredentialStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Keys are the credentialKey values of the suppliers' credential fields; null when never
     * written.
     */
    fun read(key: String): String? = preferences.getString(key, null)

    fun write(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "RalleRel.Credentials"
    }
}
