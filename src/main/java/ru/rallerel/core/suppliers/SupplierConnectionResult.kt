/*
 * Outcome of a supplier connection check, built through two factories that set the connected flag.
 */
package ru.rallerel.core.suppliers

data class SupplierConnectionResult(
    val isConnected: Boolean,
    val message: String,
    val identityDigestHex: String? = null
) {
    companion object {
        fun connected(message: String, identityDigestHex: String? = null): SupplierConnectionResult =
            SupplierConnectionResult(
                isConnected = true,
                message = message,
                identityDigestHex = identityDigestHex
            )

        /**
         * Failures never carry a digest, so through these factories a non-null identityDigestHex
         * means a connected result.
         */
        fun failed(message: String): SupplierConnectionResult =
            SupplierConnectionResult(
                isConnected = false,
                message = message,
                identityDigestHex = null
            )
    }
}
