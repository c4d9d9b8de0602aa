/*
 * Lenient JSON helpers for AutoEuro payloads, where one field may arrive as a number, a quoted
 * number or a boolean; each helper returns null instead of throwing.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

internal val autoEuroJson: Json = Json {
    // Lets payload models skip fields they do not declare.
    ignoreUnknownKeys = true
}

/**
 * Objects and arrays give null; numbers and booleans become their text, e.g. 2.5 → "2.5".
 */
internal fun JsonElement.flexibleStringOrNull(): String? {
    val primitive = this as? JsonPrimitive ?: return null
    if (primitive.isString) return primitive.content
    primitive.intOrNull?.let { return it.toString() }
    primitive.doubleOrNull?.let { return it.toString() }
    primitive.booleanOrNull?.let { return it.toString() }
    return null
}

internal fun JsonElement.flexibleIntOrNull(): Int? {
    val primitive = this as? JsonPrimitive ?: return null
    primitive.intOrNull?.let { return it }
    // Fractions truncate toward zero: 3.9 → 3.
    primitive.doubleOrNull?.let { return it.toInt() }
    if (!primitive.isString) return null
    return primitive.content
        .trim()
        .let { value -> value.toIntOrNull() ?: value.replace(",", ".").toDoubleOrNull()?.toInt() }
}

internal fun JsonElement.flexibleDoubleOrNull(): Double? {
    val primitive = this as? JsonPrimitive ?: return null
    primitive.doubleOrNull?.let { return it }
    // A non-string that is not a double, such as true, gives null.
    if (!primitive.isString) return null
    return primitive.content
        .trim()
        .replace(",", ".")
        .toDoubleOrNull()
}

internal fun JsonElement.flexibleRawValue(): String? = flexibleStringOrNull()
