/*
 * Holds the fixed parts of the Autopiter supplier contract: its supplier ID, the two SOAP endpoint
 * addresses, and a descriptor that the wider supplier framework can read. The descriptor declares
 * the supplier's capabilities, its two credential fields and its IP whitelist requirement.
 */
package ru.rallerel.core.suppliers.autopiter

import ru.rallerel.core.suppliers.SupplierCapabilities
import ru.rallerel.core.suppliers.SupplierCredentialField
import ru.rallerel.core.suppliers.SupplierDescriptor

/**
 * Стабильные части контракта Autopiter.
 */
object AutopiterConfiguration {
    const val SupplierID = "autopiter"
    /**
     * The WSDL address is the service address with the WSDL query appended.
     */
    const val WSDLURL = "https://service.autopiter.ru/v2/price?WSDL"
    const val ServiceURL = "https://service.autopiter.ru/v2/price"

    /**
     * Capabilities are combined with plus, so the descriptor lists seven of them. Each credential
     * field pairs a form id with a separate credentialKey, and only the password field has kind
     * Secret.
     */
    val descriptor = SupplierDescriptor(
        id = SupplierID,
        displayName = "Autopiter",
        capabilities =
            SupplierCapabilities.Search +
            SupplierCapabilities.Crosses +
            SupplierCapabilities.Stock +
            SupplierCapabilities.Price +
            SupplierCapabilities.Delivery +
            SupplierCapabilities.Ordering +
            SupplierCapabilities.OrderStatus,
        credentialFields =
            listOf(
                SupplierCredentialField(
                    id = "user-id",
                    title = "User ID",
                    kind = SupplierCredentialField.Kind.Text,
                    credentialKey = "autopiter-user-id",
                ),
                SupplierCredentialField(
                    id = "password",
                    title = "Пароль",
                    kind = SupplierCredentialField.Kind.Secret,
                    credentialKey = "autopiter-password",
                ),
            ),
        requiresIPWhitelist = true,
    )
}
