/*
 * Revalidates one supplier's cart items through the application composition and returns freshness
 * rows.
 */
package ru.rallerel.android

import ru.rallerel.core.cart.SupplierCartGroup

internal suspend fun MainActivity.loadCartRows(group: SupplierCartGroup): List<AndroidApplicationComposition.CartFreshness> = applicationComposition.revalidateCart(group.supplierID, group.items)
