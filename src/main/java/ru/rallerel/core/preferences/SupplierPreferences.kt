/*
 * Keeps on/off switches for each supplier in memory. Each switch is loaded from the store once, at
 * construction, and every later change is written straight back through the store under its fixed
 * key.
 */
package ru.rallerel.core.preferences

import java.util.Locale

class SupplierPreferences(
    private val store: SupplierPreferencesStore
) {
    /**
     * A missing stored value makes this switch and the Autopiter switch default to enabled, while
     * Autoliga defaults to disabled.
     */
    var autoEuroEnabled: Boolean = store.readBoolean(AUTOEURO_ENABLED_KEY) ?: true
        set(value) {
            field = value
            store.writeBoolean(AUTOEURO_ENABLED_KEY, value)
        }

    var autopiterEnabled: Boolean = store.readBoolean(AUTOPITER_ENABLED_KEY) ?: true
        set(value) {
            field = value
            store.writeBoolean(AUTOPITER_ENABLED_KEY, value)
        }

    var autoligaEnabled: Boolean = store.readBoolean(AUTOLIGA_ENABLED_KEY) ?: false
        set(value) {
            field = value
            store.writeBoolean(AUTOLIGA_ENABLED_KEY, value)
        }

    /**
     * Matching ignores case, so "AutoPiter" reads autopiterEnabled, and any unknown id reads as
     * disabled.
     */
    fun isEnabled(supplierID: String): Boolean =
        when (supplierID.lowercase(Locale.ROOT)) {
            "autopiter" -> autopiterEnabled
            "autoliga" -> autoligaEnabled
            "autoeuro" -> autoEuroEnabled
            else -> false
        }

    companion object {
        const val AUTOPITER_ENABLED_KEY = "supplier.autopiter.enabled"
        const val AUTOLIGA_ENABLED_KEY = "supplier.autoliga.enabled"
        const val AUTOEURO_ENABLED_KEY = "supplier.autoeuro.enabled"
    }
}
