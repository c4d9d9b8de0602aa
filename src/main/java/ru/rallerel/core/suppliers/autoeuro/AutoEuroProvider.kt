/*
 * Adapts the AutoEuro API to the supplier search and connection-check interfaces, and also
 * revalidates carts. Search and revalidation both first find a delivery whose name contains
 * "Челябинск" and pass its key to the API. Search then runs one offers request per brand found for
 * the article, all at once. Each raw offer becomes a SupplierOffer, or is dropped if it has no key
 * or price. The delivery time text is converted to epoch millis, and the offer is stamped with the
 * injected clock.
 */
package ru.rallerel.core.suppliers.autoeuro

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.license.SupplierIdentity
import ru.rallerel.core.offers.SupplierOffer
import ru.rallerel.core.orders.autoeuro.AutoEuroOrderRevalidator
import ru.rallerel.core.orders.autoeuro.AutoEuroRevalidatedItem
import ru.rallerel.core.suppliers.SupplierCapabilities
import ru.rallerel.core.suppliers.SupplierConnectionChecking
import ru.rallerel.core.suppliers.SupplierConnectionResult
import ru.rallerel.core.suppliers.SupplierCredentialField
import ru.rallerel.core.suppliers.SupplierDescriptor
import ru.rallerel.core.suppliers.SupplierSearchProviding

/**
 * The injected currentTimeMillis supplies each offer's updatedAtEpochMillis, so callers control
 * that timestamp.
 */
class AutoEuroProvider(
    private val api: AutoEuroAPI,
    private val currentTimeMillis: () -> Long
) : SupplierSearchProviding, SupplierConnectionChecking {
    companion object {
        const val SupplierID = "autoeuro"
    }

    override val descriptor: SupplierDescriptor = SupplierDescriptor(
        id = SupplierID,
        displayName = "AutoEuro",
        capabilities = SupplierCapabilities.Search +
            SupplierCapabilities.Crosses +
            SupplierCapabilities.Stock +
            SupplierCapabilities.Price +
            SupplierCapabilities.Delivery +
            SupplierCapabilities.Ordering +
            SupplierCapabilities.OrderStatus,
        credentialFields = listOf(
            SupplierCredentialField(
                id = "api-key",
                title = "API-key",
                kind = SupplierCredentialField.Kind.Secret,
                credentialKey = "autoeuro-api-key"
            )
        ),
        requiresIPWhitelist = false
    )

    /**
     * Payers and deliveries are fetched one after the other, and any exception from either call
     * propagates to the caller. The identity digest is built from every returned payer key.
     */
    override suspend fun checkConnection(): SupplierConnectionResult {
        val payers = api.payers()
        val deliveries = api.deliveries()

        if (payers.isEmpty()) {
            return SupplierConnectionResult.failed("AutoEuro не вернул доступного плательщика.")
        }

        if (deliveries.isEmpty()) {
            return SupplierConnectionResult.failed("AutoEuro не вернул доступных способов получения.")
        }

        return SupplierConnectionResult.connected(
            message = "API AutoEuro: доступ подтверждён.",
            identityDigestHex = SupplierIdentity.autoEuroDigestHex(
                payers.map { it.payer_key }
            )
        )
    }

    override suspend fun search(article: String): List<SupplierOffer> {
        // A blank or whitespace-only article returns an empty list before any API call is made.
        val normalizedArticle = article.trim().uppercase()

        if (normalizedArticle.isEmpty()) {
            return emptyList()
        }

        return coroutineScope {
            // Brands and the delivery lookup run concurrently. If no matching delivery exists, the
            // scope fails and search throws ChelyabinskNotFound, even when no brands would have
            // been found.
            val brandsDeferred = async { api.brands(normalizedArticle) }
            val chelyabinskDeliveryDeferred = async { chelyabinskDelivery() }

            val brands = brandsDeferred.await()
            val chelyabinskDelivery = chelyabinskDeliveryDeferred.await()

            if (brands.isEmpty()) {
                return@coroutineScope emptyList()
            }

            val offersByBrand = brands.map { brand ->
                async {
                    // Each brand's failure is caught separately, so one failing brand contributes
                    // an empty list while the other brands' offers are still returned.
                    try {
                        api.offers(
                            brand = brand.brand,
                            code = brand.code,
                            deliveryKey = chelyabinskDelivery.delivery_key
                        )
                            .mapNotNull { normalize(it) }
                    } catch (_: Throwable) {
                        emptyList()
                    }
                }
            }.awaitAll()

            // distinctBy keeps the first offer with a given id, in the order the brands were
            // returned.
            offersByBrand
                .flatten()
                .distinctBy { it.id }
        }
    }

    /**
     * The delivery is resolved before revalidating, so a missing match throws before any item is
     * checked. A new revalidator is built on every call.
     */
    suspend fun revalidateCart(items: List<CartItem>): List<AutoEuroRevalidatedItem> {
        val chelyabinskDelivery = chelyabinskDelivery()
        val revalidator = AutoEuroOrderRevalidator(
            offersSource = AutoEuroOffersSourceAdapter(api)
        )

        return revalidator.revalidate(items, chelyabinskDelivery.delivery_key)
    }

    /**
     * Deliveries are requested again on every call, and the first name containing the city,
     * ignoring case, wins.
     */
    private suspend fun chelyabinskDelivery(): AutoEuroDelivery {
        return api.deliveries().firstOrNull { delivery ->
            delivery.delivery_name.contains("Челябинск", ignoreCase = true)
        } ?: throw AutoEuroAPIException.ChelyabinskNotFound
    }

    /**
     * Returns null when offer_key is absent or blank, or when there is no priceValue. Currency
     * defaults to RUB, and minimumQuantity is always null.
     */
    private fun normalize(offer: AutoEuroOffer): SupplierOffer? {
        val offerKey = offer.offer_key?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null

        val priceValue = offer.priceValue ?: return null

        return SupplierOffer(
            supplierID = SupplierID,
            supplierName = descriptor.displayName,
            supplierOfferKey = offerKey,
            brand = offer.brand.orEmpty(),
            article = offer.code.orEmpty(),
            name = offer.name.orEmpty(),
            price = priceValue.toString(),
            currency = offer.currency ?: "RUB",
            availableQuantity = offer.amountValue,
            minimumQuantity = null,
            packageQuantity = offer.packing?.flexibleIntOrNull(),
            warehouse = offer.warehouse_name,
            deliveryDescription = offer.deliveryTimeValue,
            deliveryDateEpochMillis = autoEuroDeliveryDateEpochMillis(offer.deliveryTimeValue),
            rejectRate = offer.rejectsValue?.toString(),
            isReturnable = returnability(offer),
            updatedAtEpochMillis = currentTimeMillis()
        )
    }

    /**
     * Only text of exactly the form yyyy-MM-dd HH:mm, after trimming, is accepted; anything else
     * yields null.
     */
    private fun autoEuroDeliveryDateEpochMillis(value: String?): Long? {
        val source = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val match =
            "^(\\d{4})-(\\d{2})-(\\d{2})\\s+(\\d{2}):(\\d{2})$".toRegex().matchEntire(source)
                ?: return null

        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt()
        val day = match.groupValues[3].toInt()
        val hour = match.groupValues[4].toInt()
        val minute = match.groupValues[5].toInt()

        // The day is checked only after the month's length is known.
        if (month !in 1..12 || hour !in 0..23 || minute !in 0..59) {
            return null
        }

        // Gregorian rule: 2000 is a leap year, 1900 is not.
        val isLeapYear = year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)
        val daysInMonth = when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            2 -> if (isLeapYear) 29 else 28
            else -> return null
        }

        if (day !in 1..daysInMonth) {
            return null
        }

        // Days since 1970-01-01 from a proleptic Gregorian date, counting
        // 400-year eras with years starting in March.
        val algorithmYear = year - if (month <= 2) 1 else 0
        // floorDiv keeps the era correct for negative years, where plain division would round
        // toward zero.
        val era = Math.floorDiv(algorithmYear, 400)
        val yearOfEra = algorithmYear - era * 400
        val monthOfYear = if (month > 2) month - 3 else month + 9
        // March is month 0 of the shifted year, so month 3 day 1 gives dayOfYear 0. Month 2 day 29
        // gives (153*11+2)/5 + 28 = 365, the last day.
        val dayOfYear = (153 * monthOfYear + 2) / 5 + day - 1
        val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        // 146_097 is the number of days in one 400-year era. Subtracting 719_468 makes the epoch
        // day zero.
        val daysFromEra = era * 146_097L + dayOfEra - 719_468L

        // No time zone offset is applied, so the fields are treated as UTC.
        return (daysFromEra * 86_400_000L) + hour * 3_600_000L + minute * 60_000L
    }

    /**
     * A missing or unparseable return flag gives null (unknown). Any non-zero integer means the
     * offer is returnable.
     */
    private fun returnability(offer: AutoEuroOffer): Boolean? {
        val returnValue = offer.returnValue ?: return null
        val value = returnValue.flexibleIntOrNull() ?: return null
        return value != 0
    }
}
