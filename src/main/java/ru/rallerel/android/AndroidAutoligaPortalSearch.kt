/*
 * Searches a supplier web portal for an article and brand, turning each accepted result row into a
 * SupplierOffer, and later rechecks cart items that came from those offers. search opens a fresh
 * Ktor client with a cookie store, loads the start page, logs in with stored credentials and then
 * queries the search endpoint. Each accepted row records its original query and portal hash in two
 * instance maps keyed by offer key. revalidatePortalCart reads those maps and reruns search once
 * per distinct query. It matches each cart item to a single live offer, then compares price,
 * stock, delivery time and name.
 */
package ru.rallerel.android

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.math.abs
import ru.rallerel.android.credentials.AndroidCredentialStore
import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.offers.SupplierOffer

class AndroidAutoligaPortalSearch(private val store: AndroidCredentialStore) {
    /**
     * One cart item with its offer key, the id after the prefix, the (article, brand) query to
     * rerun, and the hash recorded when the offer was found.
     */
    private data class Origin(val item: CartItem, val key: String, val portalId: String, val source: Pair<String,String>, val knownHash: String?)
    /**
     * state is set to one of three labels, at the end of revalidatePortalCart or by unknown.
     */
    data class PortalFreshness(val cartItem: CartItem, val state: String, val changes: List<String>)
    private val origin = "https://xn--80aafeyru5a.xn--p1ai"
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Offer key "portal-selection:<id>" maps to the uppercased, trimmed article and the trimmed
     * brand of the search that produced it.
     */
    private val originByOfferKey = mutableMapOf<String, Pair<String, String>>()
    /**
     * Offer key maps to the row's non-blank "hash"; a later row with the same key but no hash
     * removes the entry.
     */
    private val hashByOfferKey = mutableMapOf<String, String>()

    suspend fun search(article: String, brand: String): List<SupplierOffer> {
        // Credentials are read on every call, and a missing or blank value throws before any
        // network request.
        val login = store.read("autoliga-login")?.takeIf { it.isNotBlank() } ?: error("Не указан логин портала Автолиги")
        val password = store.read("autoliga-password")?.takeIf { it.isNotBlank() } ?: error("Не указан пароль портала Автолиги")
        // The client is built per call, so the login cookies last for this search only; finally
        // closes it on every path.
        val client = HttpClient(Android) {
            install(HttpCookies) { storage = AcceptAllCookiesStorage() }
            install(HttpTimeout) { requestTimeoutMillis = 75_000; connectTimeoutMillis = 20_000; socketTimeoutMillis = 75_000 }
        }
        try {
            // The 80-second limit covers all three requests. On expiry withTimeoutOrNull yields
            // null and the elvis below throws. Only the start page also accepts 3xx statuses.
            return withTimeoutOrNull(80_000) {
            val start = client.prepareGet("$origin/").execute()
            if (start.status.value !in 200..399) error("Автолига: не удалось открыть портал")
            val auth = client.post("$origin/api/v2/customer/login/") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("login", login); put("password", password) }.toString())
            }
            if (auth.status.value !in 200..299) error("Автолига: портал отклонил вход (HTTP ${auth.status.value})")
            val response = client.get("$origin/api/v2/client/search/") {
                parameter("article", article.trim()); if (brand.isNotBlank()) parameter("brand", brand.trim()); parameter("withAnalogs", "1")
            }
            if (response.status.value !in 200..299) error("Автолига: ошибка поиска (HTTP ${response.status.value})")
            val root = json.parseToJsonElement(response.bodyAsText()) as? JsonObject ?: error("Автолига: некорректный ответ портала")
            // rows must be an object whose values are arrays; a value that is not an array
            // contributes no offers.
            val rows = (root["data"] as? JsonObject)?.get("rows") as? JsonObject ?: error("Автолига: ответ не содержит предложений")
            val now = System.currentTimeMillis()
            // Deduplicates by portalId across all row groups, so the first occurrence wins.
            val seen = HashSet<String>()
            rows.flatMap { (rowKey, value) ->
                (value as? JsonArray).orEmpty().mapIndexedNotNull { index, element ->
                    val obj = element as? JsonObject ?: return@mapIndexedNotNull null
                    // Without an id the fallback uses row key and index, e.g. the third element of
                    // row "abc" gives "abc:2".
                    val portalId = obj.optionalString("id")?.takeIf { it.isNotBlank() } ?: "$rowKey:$index"
                    val foundArticle = obj.optionalString("article").orEmpty()
                    val foundBrand = obj.optionalString("brand").orEmpty()
                    val name = obj.optionalString("name")?.takeIf { it.isNotBlank() }
                        ?: obj.optionalString("description")?.takeIf { it.isNotBlank() } ?: foundArticle
                    val price = obj.optionalString("price")
                    val termText = obj.optionalString("term")
                    val days = termText?.toIntOrNull()
                    // The row is dropped when article, brand or name is blank, when price is
                    // missing, unparseable or not positive, when term is missing, negative or not
                    // an integer (e.g. "2-3"), or when the id was already seen.
                    if (foundArticle.isBlank() || foundBrand.isBlank() || name.isBlank() || (price?.toDoubleOrNull() ?: 0.0) <= 0.0 || (days ?: -1) < 0 || !seen.add(portalId)) return@mapIndexedNotNull null
                    // Цвет фона строки из cssRule портала (3, 6 или 8 шестнадцатеричных цифр).
                    val backgroundHex = obj.optionalString("cssRule")?.let { rule ->
                        Regex(
                            "(?:^|;)\\s*background(?:-color)?\\s*:\\s*(#[0-9a-fA-F]{8}|#[0-9a-fA-F]{6}|#[0-9a-fA-F]{3})(?=\\s*(?:!important)?\\s*(?:;|\$))",
                            RegexOption.IGNORE_CASE,
                        ).find(rule)?.groupValues?.get(1)?.uppercase()
                    }
                    val portalHash = obj.optionalString("hash")?.takeIf { it.isNotBlank() }
                    // Ограничиваем число записей, чтобы долгая сессия не росла неограниченно в памяти.
                    if (originByOfferKey.size > 12_000) {
                        originByOfferKey.clear()
                        hashByOfferKey.clear()
                    }
                    val offerKey = "portal-selection:$portalId"
                    // Исходный запрос запоминается для повторной проверки корзины.
                    originByOfferKey[offerKey] = article.trim().uppercase() to brand.trim()
                    if (portalHash != null) hashByOfferKey[offerKey] = portalHash else hashByOfferKey.remove(offerKey)
                    // Delivery is written as "<days> дн.", the form revalidatePortalCart parses
                    // back with its regex. price!! cannot fail because the filter above rejected
                    // null prices.
                    SupplierOffer("autoliga", "Автолига", offerKey, "portal-selection:direct:$portalId", foundBrand, foundArticle, name, price!!, "RUB", obj.optionalString("amountNum")?.toIntOrNull(), obj.optionalString("minimumQuantity")?.toIntOrNull(), null, null, "$days дн.", null, null, null, now, backgroundHex)
                }
            }
            } ?: error("Автолига: превышено время ожидания (80 секунд)")
        } finally { client.close() }
    }

    /** Повторяет исходный запрос портала для каждой позиции из корзины и сравнивает только идентифицируемое предложение. */
    suspend fun revalidatePortalCart(items: List<CartItem>): List<PortalFreshness> {
        // Items without the prefix are left out of the result, so it can be shorter than items.
        val portalItems = items.filter { it.supplierOfferKey.orEmpty().startsWith("portal-selection:") }
        if (portalItems.isEmpty()) return emptyList()
        val byOrigin = portalItems.map { item ->
            val key = item.supplierOfferKey.orEmpty().trim()
            val portalId = key.removePrefix("portal-selection:")
            // Falls back to the cart item's own article and brand when this instance holds no
            // recorded query for the key.
            val source = originByOfferKey[key] ?: (item.article.trim().uppercase() to item.brand.trim())
            Origin(item, key, portalId, source, hashByOfferKey[key])
        }
        // Both maps are keyed by query, so items sharing a query trigger at most one search.
        val cache = mutableMapOf<Pair<String, String>, List<SupplierOffer>>()
        val failed = mutableMapOf<Pair<String, String>, String>()
        return byOrigin.map { origin ->
            val item = origin.item
            val source = origin.source
            if (origin.portalId.isBlank() || source.first.isBlank() || source.second.isBlank()) return@map unknown(item, "Не удалось определить исходный запрос к порталу Автолиги.")
            val portalId = origin.portalId
            // Ids built from the row key and index look like "abc:2" or "MANN_W712-75:2". They depend
            // on position in one response, so only a stored hash can match them again.
            val syntheticIdentity = portalId.matches(Regex("^[\\w-]+:\\d+$"))
            // A synthetic id with no hash could now point to a different row, so it is reported
            // unconfirmed without any request.
            if (syntheticIdentity && origin.knownHash == null) return@map unknown(item, "Портал не предоставил постоянный идентификатор позиции; точная проверка невозможна.")
            if (source !in cache && source !in failed) {
                // search also rewrites hashByOfferKey for every returned row, and the byHash
                // lookup below relies on that. Cancellation is rethrown so it is not turned into a
                // failure message.
                try { cache[source] = search(source.first, source.second) }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { failed[source] = "Не удалось повторно получить предложения портала Автолиги. Попробуйте позже." }
            }
            // A stored failure also answers later items with the same query without retrying.
            failed[source]?.let { return@map unknown(item, it) }
            val live = cache[source].orEmpty()
            // Only offers with the same article and brand count, compared case-insensitively.
            val scoped = live.filter { it.article.equals(item.article, true) && it.brand.equals(item.brand, true) }
            val byPortalId = if (syntheticIdentity) emptyList() else scoped.filter { it.supplierOfferKey == origin.key }
            // Compares the refreshed hash of each live offer with the hash captured in Origin
            // before the new search.
            val byHash = if (origin.knownHash == null) emptyList() else scoped.filter { hashByOfferKey[it.supplierOfferKey.orEmpty()] == origin.knownHash }
            // A unique id match wins, and the hash is consulted only when no id matched. Two or
            // more id matches count as unidentified even if the hash is unique.
            val offer = when {
                byPortalId.size == 1 -> byPortalId.single()
                byPortalId.isEmpty() && byHash.size == 1 -> byHash.single()
                else -> return@map unknown(item, "Исходная позиция не идентифицирована в новом ответе портала. Это не подтверждает отсутствие товара.")
            }
            val changes = mutableListOf<String>(); var uncertain = false
            // Differences below half a kopeck are ignored, e.g. 100.004 against 100.0 is no
            // change. An unparseable price marks the result uncertain.
            offer.price.toDoubleOrNull().let { if (it == null) { uncertain = true; changes += "Портал не подтвердил текущую цену." } else if (abs(it - item.unitPrice) >= 0.005) changes += "Цена: ${item.unitPrice} → $it ₽" }
            // Missing stock marks the result uncertain. Otherwise changed stock is noted, and so
            // is a shortfall, e.g. 3 available against 5 selected.
            offer.availableQuantity.let { if (it == null) { uncertain = true; changes += "Портал не подтвердил доступный остаток." } else {
                item.availableQuantity?.takeIf { it != offer.availableQuantity }?.let { changes += "Остаток: $it → ${offer.availableQuantity} шт." }
                if (it < item.quantity) changes += "Доступно $it шт.; выбрано ${item.quantity} шт."
            } }
            // Accepts text like "5 дн." or "5дн"; any other form gives null.
            val oldDays = Regex("^\\s*(\\d+)\\s*дн\\.?\\s*$").find(item.deliveryTime.orEmpty())?.groupValues?.get(1)?.toIntOrNull()
            val newDays = Regex("^\\s*(\\d+)\\s*дн\\.?\\s*$").find(offer.deliveryDescription.orEmpty())?.groupValues?.get(1)?.toIntOrNull()
            if (newDays == null) { uncertain = true; changes += "Портал не подтвердил срок доставки." }
            else if (oldDays == null) { uncertain = true; changes += "Первоначальный срок доставки не удалось сравнить." }
            else if (newDays != oldDays) changes += "Доставка: $oldDays → $newDays дн."
            if (!offer.name.equals(item.name, true)) changes += "Изменилось наименование позиции."
            // Uncertainty overrides listed changes, so an item with a confirmed price change but
            // missing stock is still "Не подтверждено".
            val state = if (uncertain) "Не подтверждено" else if (changes.isEmpty()) "Актуально" else "Изменилось"
            PortalFreshness(item, state, changes)
        }
    }

    private fun unknown(item: CartItem, reason: String) = PortalFreshness(item, "Не подтверждено", listOf(reason))
    /**
     * Returns null for a missing key, a JSON null, or an array or object (jsonPrimitive throws and
     * runCatching absorbs it). A number comes back as its text.
     */
    private fun JsonObject.optionalString(key: String): String? = this[key]?.let { if (it is kotlinx.serialization.json.JsonNull) null else runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
}
