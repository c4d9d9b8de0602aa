/*
 * Static supplier description: id, name, capability bits, credential inputs and whether an IP
 * whitelist is required.
 */
package ru.rallerel.core.suppliers

data class SupplierDescriptor(
    val id: String,
    val displayName: String,
    val capabilities: SupplierCapabilities,
    val credentialFields: List<SupplierCredentialField>,
    val requiresIPWhitelist: Boolean
)
