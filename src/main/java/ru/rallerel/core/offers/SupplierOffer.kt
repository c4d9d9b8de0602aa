/*
 * Models one supplier's offer for a part and derives sort keys from it. The id combines the
 * supplier with the internal key when one is set, and otherwise with the supplier's own key. Price
 * and reject rate are stored as strings and parsed when sorted, and unknown values map to
 * Double.MAX_VALUE so they rank last.
 */
package ru.rallerel.core.offers

data class SupplierOffer(
    val supplierID: String,
    val supplierName: String,
    val supplierOfferKey: String,
    val internalOfferKey: String? = null,

    val brand: String,
    val article: String,
    val name: String,
    val price: String,
    val currency: String,

    val availableQuantity: Int?,
    val minimumQuantity: Int?,
    val packageQuantity: Int?,
    val warehouse: String?,
    val deliveryDescription: String?,
    val deliveryDateEpochMillis: Long?,
    val rejectRate: String?,
    val isReturnable: Boolean?,
    val updatedAtEpochMillis: Long,
    val rowHighlightColor: String? = null
) {
    val id: String get() = "$supplierID|${internalOfferKey ?: supplierOfferKey}"
    val priceSortValue: Double get() = price.toDouble()

    // Срок доставки в днях: из описания вида "<число> дн..", иначе по дате доставки,
    // иначе Double.MAX_VALUE.
    fun deliverySortValue(nowEpochMillis: Long): Double {
        // Trimmed, lowercased text is split on whitespace, and fewer than two tokens gives null.
        val parsedDays = deliveryDescription
            ?.trim()
            ?.lowercase()
            ?.split(Regex("\\s+"))
            ?.takeIf { it.size >= 2 }
            ?.let { normalized ->
                val count = normalized[0].toDoubleOrNull()
                val unit = normalized[1]
                val isDays = unit.startsWith("\u0434\u043d") ||
                    unit.startsWith("\u0434\u043d\u044f") ||
                    unit.startsWith("\u0434\u043d\u0435\u0439")
                // The first token must be numeric and the second must start with a day unit,
                // otherwise this falls back to the date.
                if (count != null && isDays) count else null
            }
        if (parsedDays != null) return parsedDays

        return deliveryDateEpochMillis?.let { targetEpochMillis ->
            val nowEpochDay = Math.floorDiv(nowEpochMillis, 86_400_000L)
            val deliveryEpochDay = Math.floorDiv(targetEpochMillis, 86_400_000L)

            (deliveryEpochDay - nowEpochDay).coerceAtLeast(0L).toDouble()
        } ?: Double.MAX_VALUE
    }

    val rejectsSortValue: Double get() = rejectRate?.toDouble() ?: Double.MAX_VALUE
}
