/*
 * Describes one credential input, where Kind separates plain text from secret values.
 */
package ru.rallerel.core.suppliers

data class SupplierCredentialField(
    val id: String,
    val title: String,
    val kind: Kind,
    val credentialKey: String
) {
    enum class Kind {
        Text,
        Secret
    }
}
