package ru.rallerel.core.preferences

import org.junit.Assert.assertEquals
import org.junit.Test

class SupplierPreferencesTest {
    private class Store(val values: MutableMap<String, Boolean> = mutableMapOf()) : SupplierPreferencesStore {
        override fun readBoolean(key: String) = values[key]
        override fun writeBoolean(key: String, value: Boolean) { values[key] = value }
    }

    @Test
    fun defaultsStoredSwitchesAndIdMatching() {
        val ids = listOf("AutoEuro", "AUTOPITER", "autoliga", "tradesoft")
        assertEquals(listOf(true, true, false, false), SupplierPreferences(Store()).let { p -> ids.map(p::isEnabled) })
        val store = Store(mutableMapOf(SupplierPreferences.AUTOEURO_ENABLED_KEY to false))
        val preferences = SupplierPreferences(store)
        preferences.autoligaEnabled = true
        preferences.autopiterEnabled = false
        assertEquals(listOf(false, false, true, false), ids.map(preferences::isEnabled))
        assertEquals(listOf(false, false, true, false), ids.map(SupplierPreferences(store)::isEnabled))
    }
}
