/*
 * Packs supplier capabilities into an Int bit set with one bit per flag; flags are combined with +
 * and tested with in.
 */
package ru.rallerel.core.suppliers

import kotlin.jvm.JvmInline

@JvmInline
value class SupplierCapabilities(val rawValue: Int) {
    operator fun plus(capability: SupplierCapabilities): SupplierCapabilities =
        SupplierCapabilities(rawValue or capability.rawValue)

    /**
     * True only if every bit of the argument is set, so None is in any set, while Search + Price
     * is not in Search alone.
     */
    operator fun contains(capability: SupplierCapabilities): Boolean =
        (rawValue and capability.rawValue) == capability.rawValue

    companion object {
        val None = SupplierCapabilities(0)
        val Search = SupplierCapabilities(1 shl 0)
        val Crosses = SupplierCapabilities(1 shl 1)
        val Stock = SupplierCapabilities(1 shl 2)
        val Price = SupplierCapabilities(1 shl 3)
        val Delivery = SupplierCapabilities(1 shl 4)
        val Ordering = SupplierCapabilities(1 shl 5)
        val OrderStatus = SupplierCapabilities(1 shl 6)
    }
}
