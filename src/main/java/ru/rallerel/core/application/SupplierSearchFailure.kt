/*
 * Records which supplier failed during a search, with its error message.
 */
package ru.rallerel.core.application

data class SupplierSearchFailure(
    val supplierID: String,
    val message: String,
)
