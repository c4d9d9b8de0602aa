package ru.rallerel.core.suppliers.autoeuro

import kotlinx.serialization.Serializable

/**
 * The id getter has no backing field, so kotlinx.serialization skips it.
 */
@Serializable
data class AutoEuroBrand(
    val brand: String,
    val code: String,
    val name: String? = null,
) {
    /** Составной id из бренда и кода. */
    val id: String get() = "$brand|$code"
}
