/*
 * Persists the cart as one string in a private SharedPreferences file, stored under the key that
 * PersistentCart defines.
 */
package ru.rallerel.android.storage

import android.content.Context
import android.content.SharedPreferences

import ru.rallerel.core.cart.CartStore
import ru.rallerel.core.cart.PersistentCart

class AndroidCartStore(context: Context) : CartStore {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun read(): String? = preferences.getString(PersistentCart.STORAGE_KEY, null)

    override fun write(value: String) {
        // apply() updates memory at once and writes to disk in the background, so a read straight
        // after sees the new value.
        preferences.edit().putString(PersistentCart.STORAGE_KEY, value).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "RalleRel.Cart"
    }
}
