/*
 * Boolean key-value storage that SupplierPreferences reads at construction, where null means no
 * stored value.
 */
package ru.rallerel.core.preferences

interface SupplierPreferencesStore {
    fun readBoolean(key: String): Boolean?
    fun writeBoolean(key: String, value: Boolean)
}
