/*
 * Connects the Автолига supplier, reached through a TradeSoft API, to the app's supplier
 * contracts: catalogue search, a connection probe and a check of cart lines before an order is
 * placed. Search looks up the producers for an article, then asks for prices for each producer in
 * parallel, with a small permit limit, and turns the raw price items into SupplierOffer values
 * through normalize. revalidateCart takes this supplier's cart items and finds each one again
 * through preOrderCheck using its stored item hash. It then compares price, stock, delivery and
 * warehouse with the cart snapshot and builds a list of change messages. The injected clock sets
 * the update time on every offer built.
 */
package ru.rallerel.core.suppliers.tradesoft

import kotlin.math.abs

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.offers.SupplierOffer
import ru.rallerel.core.suppliers.SupplierCapabilities
import ru.rallerel.core.suppliers.SupplierConnectionChecking
import ru.rallerel.core.suppliers.SupplierConnectionResult
import ru.rallerel.core.suppliers.SupplierCredentialField
import ru.rallerel.core.suppliers.SupplierDescriptor
import ru.rallerel.core.suppliers.SupplierSearchProviding

/**
 * The only state is the injected api and clock, so concurrent calls share nothing else.
 */
class AutoligaProvider(
    private val api: TradeSoftAPI,
    private val currentTimeMillis: () -> Long
) : SupplierSearchProviding, SupplierConnectionChecking {

    /**
     * Four credentials are declared: the first two belong to the TradeSoft account and the last
     * two to the Автолига account, whose credentialKey values differ from their field ids.
     */
    override val descriptor = SupplierDescriptor(
        id = SupplierID,
        displayName = "Автолига",
        capabilities = SupplierCapabilities.Search +
            SupplierCapabilities.Crosses +
            SupplierCapabilities.Stock +
            SupplierCapabilities.Price +
            SupplierCapabilities.Delivery,
        credentialFields = listOf(
            SupplierCredentialField(
                id = "tradesoft-user",
                title = "TradeSoft логин",
                kind = SupplierCredentialField.Kind.Text,
                credentialKey = "tradesoft-user"
            ),
            SupplierCredentialField(
                id = "tradesoft-password",
                title = "TradeSoft пароль",
                kind = SupplierCredentialField.Kind.Secret,
                credentialKey = "tradesoft-password"
            ),
            SupplierCredentialField(
                id = "provider-login",
                title = "Автолига логин",
                kind = SupplierCredentialField.Kind.Text,
                credentialKey = "autoliga-login"
            ),
            SupplierCredentialField(
                id = "provider-password",
                title = "Автолига пароль",
                kind = SupplierCredentialField.Kind.Secret,
                credentialKey = "autoliga-password"
            )
        ),
        requiresIPWhitelist = false
    )

    /**
     * A connection counts as confirmed when the producers call for the fixed probe article returns
     * without throwing; the returned list is not inspected, so an empty list still counts as
     * connected.
     */
    override suspend fun checkConnection(): SupplierConnectionResult {
        try {
            api.producers(ConnectionCheckArticle, ProviderID)
        } catch (error: Throwable) {
            return SupplierConnectionResult.failed(
                error.message ?: "Автолига через TradeSoft: подключение не подтверждено."
            )
        }

        // This second try only guards building the connected result, not the network call.
        return try {
            SupplierConnectionResult.connected(
                "Автолига через TradeSoft: подключение подтверждено."
            )
        } catch (error: Throwable) {
            SupplierConnectionResult.failed(
                error.message ?: "Автолига через TradeSoft: подключение не подтверждено."
            )
        }
    }

    /**
     * The article is trimmed and uppercased before every use, and a blank article returns an empty
     * list without calling the API.
     */
    override suspend fun search(article: String): List<SupplierOffer> = coroutineScope {
        val normalizedArticle = article.trim().uppercase()
        if (normalizedArticle.isEmpty()) return@coroutineScope emptyList()

        // Producers that differ only in case or surrounding spaces collapse to the first entry, so
        // "Febi " and "FEBI" cause one price request, which uses the kept entry's untrimmed name.
        val producers = api
            .producers(normalizedArticle, ProviderID)
            .distinctBy { it.producer.trim().uppercase() }
        // Every async block starts at once, but at most three prices calls run at the same time;
        // the rest wait for a permit.
        val priceSemaphore = Semaphore(MaxConcurrentPriceRequests)

        producers
            .map { producer ->
                async {
                    priceSemaphore.withPermit {
                        // A failing producer yields an empty list instead of failing the
                        // coroutineScope, so its siblings still finish; a failure of the producers
                        // call itself still propagates.
                        try {
                            api.prices(normalizedArticle, producer.producer, ProviderID)
                        } catch (error: Throwable) {
                            emptyList()
                        }
                    }
                }
            }
            .awaitAll()
            .flatten()
            .mapNotNull { normalize(it) }
    }

    /**
     * Returns an offer only when exactly one returned item passes every check; no match or several
     * matches give null because of singleOrNull.
     */
    suspend fun preOrderCheck(
        article: String,
        producer: String,
        itemHash: String,
        expectedOfferID: String,
        expectedCurrency: String
    ): AutoligaPreOrderOffer? {
        // Article and producer are only trimmed, because the comparisons below ignore case, while
        // the hash must match exactly.
        val normalizedArticle = article.trim()
        val normalizedProducer = producer.trim()
        val normalizedHash = itemHash.trim()
        // Any blank argument returns null before the API is called.
        if (
            normalizedArticle.isEmpty()
            || normalizedProducer.isEmpty()
            || normalizedHash.isEmpty()
            || expectedOfferID.isBlank()
            || expectedCurrency.isBlank()
        ) return null

        return api.preOrderSearch(normalizedArticle, normalizedProducer, normalizedHash, ProviderID)
            .mapNotNull { item ->
                if (
                    item.itemHash.trim() != normalizedHash
                    || !item.code.trim().equals(normalizedArticle, ignoreCase = true)
                    || !item.producer.trim().equals(normalizedProducer, ignoreCase = true)
                ) return@mapNotNull null
                // Because the hash matched and is non-empty, offer.supplierOfferKey here is always
                // the trimmed item hash, so expectedOfferID must equal that hash.
                val offer = normalize(item) ?: return@mapNotNull null
                // A matching item without a non-blank itemID is dropped, since the result must
                // carry an id.
                val itemID = item.itemID?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // The currency check ignores case after trimming, so "rub" in the cart matches
                // "RUB", which normalize also uses when currencyCode is empty.
                if (
                    offer.supplierOfferKey == expectedOfferID
                    && offer.currency.equals(expectedCurrency.trim(), ignoreCase = true)
                ) {
                    AutoligaPreOrderOffer(offer, itemID)
                } else {
                    null
                }
            }.singleOrNull()
    }

    /**
     * Cart items are handled one after another in cart order, and other suppliers' items are left
     * out; an item without a non-blank supplierOfferKey makes error throw, which aborts the whole
     * call.
     */
    suspend fun revalidateCart(items: List<CartItem>): List<AutoligaRevalidatedItem> =
        items.filter { it.supplierID.equals(SupplierID, ignoreCase = true) }.map { cartItem ->
            val itemHash = cartItem.supplierOfferKey?.trim()?.takeIf { it.isNotEmpty() }
                ?: error(
                    "Для позиции ${cartItem.article} отсутствует itemHash Автолиги."
                )
            // A null result means the offer was not found again, so the item becomes Unavailable
            // with no offer or itemID.
            val preOrderOffer = preOrderCheck(
                article = cartItem.article,
                producer = cartItem.brand,
                itemHash = itemHash,
                expectedOfferID = cartItem.offerID,
                expectedCurrency = cartItem.currency
            ) ?: return@map AutoligaRevalidatedItem(
                cartItem = cartItem,
                state = AutoligaRevalidationState.Unavailable,
                currentOffer = null,
                itemID = null,
                changes = listOf("Исходное предложение Автолиги больше не найдено.")
            )

            val serverOffer = preOrderOffer.offer
            val issues = mutableListOf<String>()
            val serverPrice = serverOffer.price.toDouble()
            // The tolerance is half a kopeck: 100.00 against 100.004 differs by 0.004 and gives no
            // message, while 100.01 does.
            if (abs(serverPrice - cartItem.unitPrice) >= 0.005) {
                issues += "Цена: ${money(cartItem.unitPrice)} → ${money(serverPrice)}"
            }
            val serverQuantity = serverOffer.availableQuantity
            // Only one quantity message is added per item. With 5 in the cart and 3 on the server,
            // the message is the shortage; with snapshot 10, server 8 and 5 in the cart, it is
            // "Остаток: 10 → 8 шт."; a null snapshot skips the last check.
            if (serverQuantity == null) {
                issues += "Автолига не вернула актуальный остаток."
            } else if (serverQuantity < cartItem.quantity) {
                issues += "Доступно $serverQuantity шт., в корзине ${cartItem.quantity} шт."
            } else if (
                cartItem.availableQuantity != null
                && cartItem.availableQuantity != serverQuantity
            ) {
                issues += "Остаток: ${cartItem.availableQuantity} → $serverQuantity шт."
            }

            // normalized turns null, empty and blank values into null, so a cart value " " and a
            // server null count as equal.
            val currentDelivery = normalized(cartItem.deliveryTime)
            val serverDelivery = normalized(serverOffer.deliveryDescription)
            if (currentDelivery != serverDelivery) {
                issues += "Срок доставки: ${display(currentDelivery)} → ${display(serverDelivery)}"
            }
            val currentWarehouse = normalized(cartItem.warehouse)
            val serverWarehouse = normalized(serverOffer.warehouse)
            if (currentWarehouse != serverWarehouse) {
                issues += "Склад: ${display(currentWarehouse)} → ${display(serverWarehouse)}"
            }

            // The item is Current only when no message was added, so a missing server quantity
            // alone makes it Changed.
            AutoligaRevalidatedItem(
                cartItem = cartItem,
                state = if (issues.isEmpty()) {
                    AutoligaRevalidationState.Current
                } else {
                    AutoligaRevalidationState.Changed
                },
                currentOffer = serverOffer,
                itemID = preOrderOffer.itemID,
                changes = issues
            )
        }

    private fun normalized(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    private fun display(value: String?): String = value ?: "не указан"

    /**
     * Two decimals and a ruble sign, with the decimal separator taken from the default locale of
     * String.format.
     */
    private fun money(value: Double): String = "%.2f ₽".format(value)

    /**
     * Prices of zero or below give null. The offer key comes from the first available of: the
     * trimmed item hash, the trimmed fallback, or a "|"-joined key built from producer, code,
     * price, direction and the maximum delivery days, using the untrimmed producer and code.
     */
    private fun normalize(item: TradeSoftPriceItem, fallbackOfferKey: String? = null): SupplierOffer? {
        if (item.price <= 0) return null

        val stableOfferKey = item.itemHash.trim().takeIf { it.isNotEmpty() }
            ?: fallbackOfferKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: listOf(
                item.producer,
                item.code,
                item.price.toString(),
                item.direction.orEmpty(),
                item.deliveryDaysMax?.toString().orEmpty()
            ).joinToString("|")

        // All price item fields joined into one string
        val offerSignature = listOf(
            stableOfferKey,
            item.producer.trim(),
            item.code.trim(),
            item.price.toString(),
            item.rest.orEmpty().trim(),
            item.deliveryDays.orEmpty().trim(),
            item.deliveryDaysMin?.toString().orEmpty(),
            item.deliveryDaysMax?.toString().orEmpty(),
            item.direction.orEmpty().trim(),
            item.minimumQuantity?.toString().orEmpty(),
            item.providerRating.orEmpty().trim(),
            item.warProviderRating?.toString().orEmpty(),
            item.returnStatus.orEmpty().trim(),
            item.itemType.orEmpty().trim()
        ).joinToString("|")

        // supplierOfferKey stays stable while the item hash exists, but internalOfferKey changes
        // whenever any field in the signature changes, such as rest or rating.
        return SupplierOffer(
            supplierID = SupplierID,
            supplierName = "Автолига",
            supplierOfferKey = stableOfferKey,
            internalOfferKey = offerSignature,
            brand = item.producer.trim(),
            article = item.code.trim(),
            name = item.caption.trim(),
            price = item.price.toString(),
            currency = item.currencyCode.trim().ifEmpty { "RUB" },
            availableQuantity = item.availableQuantity,
            minimumQuantity = item.minimumQuantity,
            packageQuantity = null,
            warehouse = item.direction?.trim()?.takeIf { it.isNotEmpty() },
            deliveryDescription = when {
                // The maximum days are preferred, then the minimum, then the whole number before
                // "/" in deliveryDays: "5/7" gives "5 дн.", while "5-7" fails toIntOrNull and
                // gives null.
                item.deliveryDaysMax != null -> "${item.deliveryDaysMax} дн."
                item.deliveryDaysMin != null -> "${item.deliveryDaysMin} дн."
                item.deliveryDays?.isNotBlank() == true ->
                    item.deliveryDays.trim().substringBefore("/").trim().toIntOrNull()?.let { "$it дн." }
                else -> null
            },
            deliveryDateEpochMillis = null,
            rejectRate = null,
            isReturnable = item.isReturnable,
            updatedAtEpochMillis = currentTimeMillis()
        )
    }

    /**
     * SupplierID identifies this supplier inside the app and in cart items, while ProviderID is
     * sent with every TradeSoft call.
     */
    companion object {
        const val SupplierID = "autoliga"
        const val ProviderID = "avtoliga74_rf"
        private const val MaxConcurrentPriceRequests = 3
        /**
         * checkConnection uses this article only as a probe.
         */
        private const val ConnectionCheckArticle = "1230A045"
    }
}
