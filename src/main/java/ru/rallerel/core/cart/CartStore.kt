/*
 * Holds the cart as a single string; PersistentCart treats a null read as an empty cart.
 */
package ru.rallerel.core.cart

interface CartStore {
    fun read(): String?
    fun write(value: String)
}
