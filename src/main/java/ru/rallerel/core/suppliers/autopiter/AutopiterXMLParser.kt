/*
 * Turns XML responses into catalog and price items by streaming the text once. For each element
 * with a given local name, it gathers the trimmed text of the child elements into a map and passes
 * that map to a builder, which may reject the item. Any parsing failure surfaces as
 * AutopiterException.InvalidSOAPResponse. Delivery dates in one fixed timestamp shape are
 * converted by hand into epoch milliseconds, read as UTC.
 */
package ru.rallerel.core.suppliers.autopiter

import nl.adaptivity.xmlutil.EventType
import nl.adaptivity.xmlutil.XmlStreaming

object AutopiterXMLParser {
    /**
     * return@parseItems null leaves only the builder lambda, so an item without a numeric
     * ArticleId is skipped rather than ending the parse; missing text fields become empty strings.
     */
    fun catalogItems(xml: String): List<AutopiterCatalogItem> =
        parseItems(xml, itemElement = "SearchCatalogModel") { values ->
            AutopiterCatalogItem(
                articleID = values["ArticleId"]?.toLongOrNull() ?: return@parseItems null,
                catalogName = values["CatalogName"].orEmpty(),
                name = values["Name"].orEmpty(),
                number = values["Number"].orEmpty(),
                salesRating = values["SalesRating"]?.toIntOrNull(),
            )
        }

    /**
     * An item is kept only with a non-blank DetailUid and a SalePrice that parses as a double; the
     * price stays the trimmed text, so " 120.50 " is stored as "120.50".
     */
    fun priceItems(xml: String): List<AutopiterPriceItem> =
        parseItems(xml, itemElement = "PriceSearchModel") { values ->
            val detailUID = values["DetailUid"].nonEmpty() ?: return@parseItems null
            val salePrice = values["SalePrice"].nonEmpty() ?: return@parseItems null
            if (salePrice.toDoubleOrNull() == null) return@parseItems null

            // Optional fields become null when absent, blank or non-numeric, so a bad DeliveryDate
            // or percentage still keeps the item; a missing or blank CurrencyName falls back to
            // RUB.
            AutopiterPriceItem(
                detailUID = detailUID,
                sellerID = values["SellerId"]?.toIntOrNull(),
                number = values["Number"].orEmpty(),
                shortNumber = values["ShotNumber"].nonEmpty(),
                catalogName = values["CatalogName"].orEmpty(),
                name = values["Name"].orEmpty(),
                availableQuantity = values["NumberOfAvailable"]?.toIntOrNull(),
                minimumQuantity = values["MinNumberOfSales"]?.toIntOrNull(),
                salePrice = salePrice,
                daysSupply = values["NumberOfDaysSupply"]?.toIntOrNull(),
                deliveryDateEpochMillis = parseAutopiterDate(values["DeliveryDate"]),
                region = values["Region"].nonEmpty(),
                successfulOrdersPercent = values["SuccessfulOrdersProcent"]
                    .nonEmpty()
                    ?.takeIf { it.toDoubleOrNull() != null },
                currency = values["CurrencyName"].nonEmpty() ?: "RUB",
            )
        }

    /**
     * Item order follows the document; build returns null to drop an item.
     */
    private fun <T> parseItems(
        xml: String,
        itemElement: String,
        build: (Map<String, String>) -> T?,
    ): List<T> {
        // Blank input yields an empty list without creating a reader.
        if (xml.isBlank()) return emptyList()

        val reader = try {
            XmlStreaming.newReader(xml)
        } catch (cause: Throwable) {
            // Reader creation failures are wrapped the same way as read failures, using the item
            // element name when the cause has no message.
            throw AutopiterException.InvalidSOAPResponse(cause.message ?: itemElement)
        }

        return try {
            buildList {
                // currentItem is non-null only between an item's start and end tags;
                // currentElement names the child whose text is being gathered.
                var currentItem: MutableMap<String, String>? = null
                var currentElement: String? = null
                var currentText = StringBuilder()

                while (reader.hasNext()) {
                    when (reader.next()) {
                        EventType.START_ELEMENT -> {
                            val name = reader.localName
                            // A nested start of the item element discards whatever the enclosing
                            // item had gathered so far.
                            if (name == itemElement) {
                                currentItem = mutableMapOf()
                                currentElement = null
                                currentText = StringBuilder()
                            } else if (currentItem != null) {
                                // With deeper nesting only the innermost element's text is kept,
                                // under its own local name.
                                currentElement = name
                                currentText = StringBuilder()
                            }
                        }

                        EventType.TEXT,
                        EventType.CDSECT,
                        -> {
                            if (currentItem != null && currentElement != null) {
                                // Text can arrive in several TEXT or CDATA events, so it is
                                // appended until the child closes; text between children is
                                // ignored.
                                currentText.append(reader.text)
                            }
                        }

                        EventType.END_ELEMENT -> {
                            // continue skips end tags outside any item and moves on to the next
                            // event.
                            val item = currentItem ?: continue
                            val name = reader.localName
                            if (name == itemElement) {
                                build(item)?.let(::add)
                                currentItem = null
                                currentElement = null
                                currentText = StringBuilder()
                            } else if (name == currentElement) {
                                // Whitespace-only text stores nothing, so the key stays absent; a
                                // repeated child name overwrites the earlier value.
                                currentText.toString().trim()
                                    .takeIf { it.isNotEmpty() }
                                    ?.let { item[name] = it }
                                currentElement = null
                                currentText = StringBuilder()
                            }
                        }

                        else -> Unit
                    }
                }
            }
        } catch (cause: AutopiterException.InvalidSOAPResponse) {
            // Without this clause the Throwable handler below would wrap an already wrapped
            // exception a second time.
            throw cause
        } catch (cause: Throwable) {
            throw AutopiterException.InvalidSOAPResponse(cause.message ?: itemElement)
        } finally {
            // The reader is closed on success and on every failure that happens after it was
            // created.
            reader.close()
        }
    }

    /**
     * Only this exact shape matches, with no fractional seconds or offset; other shapes parse to
     * null.
     */
    private val DATE_PATTERN = Regex(
        pattern = "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})$",
    )

    private fun String?.nonEmpty(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    private fun parseAutopiterDate(value: String?): Long? {
        val source = value.nonEmpty() ?: return null
        val match = DATE_PATTERN.matchEntire(source) ?: return null
        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt()
        val day = match.groupValues[3].toInt()
        val hour = match.groupValues[4].toInt()
        val minute = match.groupValues[5].toInt()
        val second = match.groupValues[6].toInt()
        return utcEpochMillis(year, month, day, hour, minute, second)
    }

    private fun utcEpochMillis(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        second: Int,
    ): Long? {
        // Impossible values such as month 13 or second 60 return null; day 29 of month 2 passes
        // only in leap years.
        if (month !in 1..12 || hour !in 0..23 || minute !in 0..59 || second !in 0..59) return null
        val days = daysInMonth(year, month)
        if (day !in 1..days) return null
        val epochDay = daysFromCivil(year, month, day)
        // Example: year 1970, month 1, day 2 at 00:00:01 gives epochDay 1, then (86_400 + 1) *
        // 1_000 = 86_401_000.
        return (epochDay * 86_400L + hour * 3_600L + minute * 60L + second) * 1_000L
    }

    private fun daysInMonth(year: Int, month: Int): Int = when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        2 -> if (isLeapYear(year)) 29 else 28
        else -> 0
    }

    /**
     * 1900 is not a leap year, being divisible by 100 but not by 400, while 2000 is.
     */
    private fun isLeapYear(year: Int): Boolean =
        year % 4 == 0 && year % 100 != 0 || year % 400 == 0

    /** Число дней от 1970-01-01 по пролептическому григорианскому календарю. */
    private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // Months 1 and 2 count toward the previous year, so month 2 ends the shifted year; for
        // (1970, 1, 1): adjustedYear 1969, era 4, yearOfEra 369, adjustedMonth 10, dayOfYear 306,
        // dayOfEra 135080, then 4 * 146_097 + 135080 - 719_468 = 0.
        val adjustedYear = if (month <= 2) year - 1 else year
        // floorDiv keeps era and yearOfEra non-negative for years before zero.
        val era = Math.floorDiv(adjustedYear, 400)
        val yearOfEra = adjustedYear - era * 400
        val adjustedMonth = month + if (month > 2) -3 else 9
        val dayOfYear = (153 * adjustedMonth + 2) / 5 + day - 1
        val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        return era * 146_097L + dayOfEra - 719_468L
    }
}
