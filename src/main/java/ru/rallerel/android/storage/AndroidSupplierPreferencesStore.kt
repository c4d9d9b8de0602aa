/*
 * Stores boolean supplier settings by key in a private SharedPreferences file, and returns null
 * for keys never written so callers can tell unset from false.
 */
package ru.rallerel.android.storage

import android.content.Context
import android.content.SharedPreferences

import ru.rallerel.core.preferences.SupplierPreferencesStore

class AndroidSupplierPreferencesStore(context: Context) : SupplierPreferencesStore {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun readBoolean(key: String): Boolean? =
        if (preferences.contains(key)) {
            preferences.getBoolean(key, false)
        } else {
            null
        }

    override fun writeBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "RalleRel.SupplierPreferences"
    }
}
