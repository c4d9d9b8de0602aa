/*
 * Builds the app's shared services around one HTTP client and runs the multi-supplier part search
 * that the screens call. The companion factory wires the license, credential, storage and supplier
 * objects together. Searches must pass the license gate first. Standard suppliers are then queried
 * in parallel and their results are merged step by step. A separate portal search is started, and
 * possibly restarted once, based on the brand that matches the queried article. The class also
 * checks cart freshness per supplier, confirms supplier connections to the license service, and
 * closes the shared client when it is closed.
 */
package ru.rallerel.android

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import ru.rallerel.android.credentials.AndroidAutoEuroCredentialSource
import ru.rallerel.android.credentials.AndroidAutoligaCredentialSource
import ru.rallerel.android.credentials.AndroidAutopiterCredentialSource
import ru.rallerel.android.credentials.AndroidCredentialStore
import ru.rallerel.android.license.AndroidAccessDecisionVerifier
import ru.rallerel.android.license.AndroidDeveloperLogin
import ru.rallerel.android.license.AndroidDeviceIdentityProvider
import ru.rallerel.android.license.AndroidRequestIdProvider
import ru.rallerel.android.storage.AndroidCartStore
import ru.rallerel.android.storage.AndroidSupplierPreferencesStore
import ru.rallerel.core.application.SupplierSearchFailure
import ru.rallerel.core.application.SupplierSearchOrchestrator
import ru.rallerel.core.application.SupplierSearchResult
import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.cart.PersistentCart
import ru.rallerel.core.feedback.FeedbackTransport
import ru.rallerel.core.feedback.HTTPFeedbackTransport
import ru.rallerel.core.license.DeviceRegistration
import ru.rallerel.core.license.HttpLicenseApi
import ru.rallerel.core.license.LicenseAccessCheck
import ru.rallerel.core.license.LicenseApiResult
import ru.rallerel.core.license.LicenseManagementCoordinator
import ru.rallerel.core.license.LicenseSearchGate
import ru.rallerel.core.license.LicenseSupplierContact
import ru.rallerel.core.license.SupplierContactResponse
import ru.rallerel.core.license.SupplierIdentity
import ru.rallerel.core.license.SupplierLicenseCoordinator
import ru.rallerel.core.offers.SupplierOffer
import ru.rallerel.core.orders.autoeuro.AutoEuroRevalidationState
import ru.rallerel.core.orders.autopiter.AutopiterRevalidationState
import ru.rallerel.core.preferences.SupplierPreferences
import ru.rallerel.core.suppliers.SupplierConnectionChecking
import ru.rallerel.core.suppliers.SupplierConnectionResult
import ru.rallerel.core.suppliers.SupplierDescriptor
import ru.rallerel.core.suppliers.SupplierSearchProviding
import ru.rallerel.core.suppliers.autoeuro.AutoEuroHTTPAPI
import ru.rallerel.core.suppliers.autoeuro.AutoEuroProvider
import ru.rallerel.core.suppliers.autopiter.AutopiterHTTPAPI
import ru.rallerel.core.suppliers.autopiter.AutopiterProvider
import ru.rallerel.core.suppliers.autopiter.InMemoryAutopiterSessionStore
import ru.rallerel.core.suppliers.tradesoft.AutoligaProvider
import ru.rallerel.core.suppliers.tradesoft.AutoligaRevalidationState
import ru.rallerel.core.suppliers.tradesoft.TradeSoftHTTPAPI

/**
 * Holds already-built collaborators and adds no state of its own beyond them. The order of
 * suppliers sets the index that search uses to tag and order results; create passes three
 * providers, one of which the search loop skips in favour of the portal path.
 */
class AndroidApplicationComposition(
    val httpClient: HttpClient,
    val preferences: SupplierPreferences,
    val cart: PersistentCart,
    val credentialStore: AndroidCredentialStore,
    val feedbackTransport: FeedbackTransport,
    val deviceRegistration: DeviceRegistration,
    val developerLogin: AndroidDeveloperLogin,
    val supplierLicenseCoordinator: SupplierLicenseCoordinator,
    val licenseManagement: LicenseManagementCoordinator,
    private val licenseSearchGate: LicenseSearchGate,
    private val autoEuroConnection: SupplierConnectionChecking,
    private val autopiterConnection: SupplierConnectionChecking,
    private val autoligaConnection: SupplierConnectionChecking,
    internal val autoligaPortalSearch: AndroidAutoligaPortalSearch,
    private val autopiterCredentialSource: AndroidAutopiterCredentialSource,
    internal val suppliers: List<SupplierSearchProviding>
) : AutoCloseable {
    suspend fun checkAccess(): LicenseApiResult<SupplierContactResponse> =
        licenseSearchGate.checkAccess()

    /**
     * onProgress is called after every incoming result with the merged result so far; its Boolean
     * is true only when no more results are expected, so a caller can render partial results and
     * then stop a spinner.
     */
    suspend fun search(
        article: String,
        onProgress: suspend (SupplierSearchResult, Boolean) -> Unit = { _, _ -> }
    ): SupplierSearchResult = supervisorScope {
        // The gate runs before the article is looked at, so even a blank query goes through the
        // license check.
        licenseSearchGate.requireSearchAccess()
        // For example, " ab-12 " becomes "AB-12"; exactBrand compares offer articles against this
        // same normalized form.
        val normalizedArticle = article.trim().uppercase()
        // A blank query still calls onProgress exactly once with done = true, so callers waiting
        // for completion are not left hanging.
        if (normalizedArticle.isBlank()) return@supervisorScope SupplierSearchResult(emptyList(), emptyList()).also { onProgress(it, true) }
        // The supplier with id "autoliga" is left out here because it is reached through the
        // portal search below, not through its provider.
        val enabledSuppliers = suppliers.filter { preferences.isEnabled(it.descriptor.id) && it.descriptor.id != "autoliga" }
        // The channel is unbounded, so send never suspends; workers and the portal can post
        // results even while the loop below is busy merging.
        val events = Channel<AndroidSearchEvent>(Channel.UNLIMITED)
        var portalRestarted = false
        // Limits concurrent supplier queries to four; extra providers wait for a permit.
        val permits = Semaphore(4)
        // Results are keyed by the supplier's index so that snapshot can restore the configured
        // order whatever order the answers arrive in.
        val offers = linkedMapOf<Int, List<SupplierOffer>>()
        val failures = linkedMapOf<Int, SupplierSearchFailure>()
        enabledSuppliers.forEachIndexed { index, provider ->
            launch {
                permits.withPermit {
                    // Each provider gets its own single-provider orchestrator, so its result
                    // arrives on its own; only its first failure is kept.
                    val result = SupplierSearchOrchestrator(listOf(provider)).search(normalizedArticle)
                    events.send(AndroidSearchEvent.Standard(index, result.offers, result.failures.firstOrNull()))
                }
            }
        }
        val autoligaEnabled = preferences.autoligaEnabled
        var portalStarted = false
        // With the portal disabled this starts as true, so the loop waits only for the standard
        // suppliers.
        var portalReceived = !autoligaEnabled
        var portalBrand = ""
        var portalOffers = emptyList<SupplierOffer>()
        // Resets portalReceived, so the loop keeps running until the new portal run reports, and
        // records the brand it was started with for the restart check.
        fun startPortal(brand: String) {
            portalStarted = true
            portalReceived = false
            portalBrand = brand
            launch { searchPortal(this@AndroidApplicationComposition, normalizedArticle, brand, events) }
        }
        // With no standard suppliers, no event would ever trigger the portal inside the loop, so
        // it is started at once with no brand.
        if (enabledSuppliers.isEmpty() && autoligaEnabled) startPortal("")
        var latest = SupplierSearchResult(emptyList(), emptyList())
        var received = 0
        var portalFailure: SupplierSearchFailure? = null
        // Each pass consumes exactly one event. The loop ends only when every standard supplier
        // has answered and the latest portal run has reported.
        while (received < enabledSuppliers.size || !portalReceived) {
            // Portal results are staged here rather than applied at once, so a restart below can
            // discard them.
            var nextPortalOffers = portalOffers
            var nextPortalFailure = portalFailure
            when (val event = events.receive()) {
                is AndroidSearchEvent.Standard -> {
                    received += 1
                    val failure = event.failure
                    // A supplier counts as answered whether it succeeded or failed; a failure
                    // replaces its offers rather than adding to them.
                    if (failure == null) offers[event.index] = event.offers else failures[event.index] = failure
                }
                is AndroidSearchEvent.Portal -> {
                    nextPortalOffers = event.offers
                    nextPortalFailure = event.failure
                    portalReceived = true
                }
            }
            // Rebuilt from scratch on each event, so the merged view always reflects every answer
            // received so far.
            val snapshot = snapshot(offers, normalizedArticle, failures, enabledSuppliers)
            val exactBrand = exactBrand(normalizedArticle, snapshot.offers)
            // The portal starts as soon as some supplier returns an offer for the exact article
            // with a brand, or, failing that, once all suppliers have answered, in which case the
            // brand may be blank.
            if (autoligaEnabled && !portalStarted && (exactBrand.isNotBlank() || received == enabledSuppliers.size)) startPortal(exactBrand)
            // Once every supplier has answered, repeat the portal search a single time if the dominant brand differs from the one it ran with.
            if (autoligaEnabled && portalStarted && portalReceived && received == enabledSuppliers.size && !portalRestarted && portalBrand != exactBrand) {
                // The portal results that just arrived were found with the old brand and are
                // dropped rather than shown.
                portalOffers = emptyList()
                startPortal(exactBrand)
                portalRestarted = true
                portalFailure = null
            } else {
                portalOffers = nextPortalOffers
                portalFailure = nextPortalFailure
            }
            // Portal offers always follow the standard suppliers' offers, and the portal failure,
            // if any, comes last among the failures.
            latest = snapshot.copy(offers = snapshot.offers + portalOffers, failures = snapshot.failures + listOfNotNull(portalFailure))
            // During a restart portalReceived is false again, so done stays false until the second
            // portal run reports.
            onProgress(latest, received == enabledSuppliers.size && portalReceived)
        }
        // By this point every standard worker and the latest portal run have posted their events.
        events.close()
        // When nothing is enabled the loop never ran, so the single completion callback is sent
        // here.
        if (enabledSuppliers.isEmpty() && !autoligaEnabled) onProgress(latest, true)
        latest
    }

    /**
     * Wraps each stored offer list as a provider that just returns that list. This lets the
     * orchestrator's normal merging run over partial results without querying anyone again.
     */
    private suspend fun snapshot(
        offers: Map<Int, List<SupplierOffer>>,
        article: String,
        failures: Map<Int, SupplierSearchFailure>,
        suppliers: List<SupplierSearchProviding>
    ): SupplierSearchResult {
        val result = SupplierSearchOrchestrator(
            offers.entries.sortedBy { it.key }.map { (index, value) ->
                object : SupplierSearchProviding {
                    // The index comes from the enabled-supplier list that search passes in, so
                    // descriptor and offers refer to the same supplier.
                    override val descriptor: SupplierDescriptor = suppliers[index].descriptor
                    override suspend fun search(article: String): List<SupplierOffer> = value
                }
            }
        ).search(article)
        // Failures from the orchestrator come first, then the stored per-supplier failures in
        // index order.
        return result.copy(failures = result.failures + failures.entries.sortedBy { it.key }.map { it.value })
    }

    /**
     * Counts brands among offers whose article equals the normalized query, case-insensitively.
     * For example, brands "abc", "ABC " and "Xyz" count ABC twice and give "ABC". The key is
     * uppercase, and the result is empty when nothing matches. On a tie, maxByOrNull keeps the
     * first group reached.
     */
    private fun exactBrand(article: String, offers: List<SupplierOffer>): String = offers.asSequence()
        .filter { it.article.trim().uppercase() == article }
        .map { it.brand.trim() }
        .filter { it.isNotEmpty() }
        .groupingBy { it.uppercase() }
        .eachCount()
        .maxByOrNull { it.value }?.key.orEmpty()

    /**
     * Returns one entry per item for the portal-backed id; other supported ids return whatever
     * their provider's revalidation returns. The id is matched case-insensitively, and state is a
     * display label rather than an enum.
     */
    suspend fun revalidateCart(
        supplierID: String,
        items: List<CartItem>
    ): List<CartFreshness> = when (supplierID.lowercase()) {
        "autoliga" -> {
            // Items whose offer key has the portal prefix are checked through the portal; all
            // others, including items with no key, go through the provider.
            val portalItems = items.filter { it.supplierOfferKey.orEmpty().startsWith("portal-selection:") }
            val tradeSoftItems = items.filter { it.supplierOfferKey.orEmpty().startsWith("portal-selection:").not() }
            val result = linkedMapOf<String, CartFreshness>()
            // Results are keyed by cart item id, so a later result for the same id replaces an
            // earlier one.
            autoligaPortalSearch.revalidatePortalCart(portalItems).forEach {
                result[it.cartItem.id] = CartFreshness(it.cartItem.article, it.state, it.changes)
            }
            if (tradeSoftItems.isNotEmpty()) {
                try {
                    // A missing provider raises an error here, and the catch below turns that into
                    // an unconfirmed state for these items, the same as a failed request.
                    suppliers.filterIsInstance<AutoligaProvider>().firstOrNull()
                        ?.revalidateCart(tradeSoftItems)?.forEach {
                            result[it.cartItem.id] = CartFreshness(
                                it.cartItem.article,
                                when (it.state) {
                                    AutoligaRevalidationState.Current -> "Актуально"
                                    AutoligaRevalidationState.Changed -> "Изменилось"
                                    AutoligaRevalidationState.Unavailable -> "Недоступно"
                                },
                                it.changes
                            )
                        } ?: error("Автолига TradeSoft недоступна.")
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that the coroutine still stops; otherwise the
                    // generic catch below would swallow it. On the JVM this is the same exception
                    // type that coroutines use.
                    throw error
                } catch (exception: Exception) {
                    // Only the provider-path items are marked; portal results already stored are
                    // kept.
                    tradeSoftItems.forEach {
                        result[it.id] = CartFreshness(
                            it.article,
                            "Не подтверждено",
                            listOf("Проверка предложения TradeSoft не удалась. Попробуйте позже.")
                        )
                    }
                }
            }
            // The output follows the input order, and any item left without a result gets a
            // fallback unconfirmed entry, so the output size always matches items.
            items.map {
                result[it.id] ?: CartFreshness(
                    it.article,
                    "Не подтверждено",
                    listOf("Проверка предложения пока недоступна.")
                )
            }
        }
        "autoeuro" -> suppliers.filterIsInstance<AutoEuroProvider>().firstOrNull()
            ?.revalidateCart(items)?.map {
                CartFreshness(
                    it.cartItem.article,
                    when (it.state) {
                        AutoEuroRevalidationState.Current -> "Актуально"
                        AutoEuroRevalidationState.Changed -> "Изменилось"
                        AutoEuroRevalidationState.Unavailable -> "Недоступно"
                    },
                    it.changes
                )
            } ?: error("АвтоЕвро недоступно.")
        "autopiter" -> suppliers.filterIsInstance<AutopiterProvider>().firstOrNull()
            ?.revalidateCart(items)?.map {
                CartFreshness(
                    it.cartItem.article,
                    when (it.state) {
                        AutopiterRevalidationState.Current -> "Актуально"
                        AutopiterRevalidationState.Changed -> "Изменилось"
                        AutopiterRevalidationState.Unavailable -> "Недоступно"
                    },
                    it.changes
                )
            } ?: error("Автопитер недоступен.")
        else -> error("Поставщик не поддерживает проверку актуальности.")
    }

    /**
     * Fails with the connection's message if it is not connected, and fails if the result has no
     * identity digest. Only then is the contact reported to the license coordinator.
     */
    suspend fun connectAutoEuro(): LicenseApiResult<SupplierContactResponse> =
        autoEuroConnection.checkConnection().let { result ->
            require(result.isConnected) { result.message }
            supplierLicenseCoordinator.successfulContact(
                "autoeuro",
                requireNotNull(result.identityDigestHex) { "AutoEuro identity digest is missing" }
            )
        }

    /**
     * Unlike connectAutoEuro, the digest is derived from the stored user ID, so the connection
     * succeeding is not enough; saved credentials must also be present.
     */
    suspend fun connectAutopiter(): LicenseApiResult<SupplierContactResponse> {
        val result = autopiterConnection.checkConnection()
        require(result.isConnected) { result.message }
        val credentials = requireNotNull(autopiterCredentialSource.credentials()) { "Autopiter credentials are missing" }
        val digest = SupplierIdentity.autopiterDigestHex(credentials.userID)
        return supplierLicenseCoordinator.successfulContact("autopiter", digest)
    }

    suspend fun checkAutoligaConnection(): SupplierConnectionResult =
        autoligaConnection.checkConnection()

    /**
     * Computes the same digests as the two connect methods without reporting a contact. Unlike
     * revalidateCart, the id match here is case-sensitive.
     */
    suspend fun recoveryDigest(supplierId: String): String =
        when (supplierId) {
            "autoeuro" -> autoEuroConnection.checkConnection().let {
                require(it.isConnected) { it.message }
                requireNotNull(it.identityDigestHex)
            }
            "autopiter" -> autopiterConnection.checkConnection().let {
                require(it.isConnected) { it.message }
                SupplierIdentity.autopiterDigestHex(requireNotNull(autopiterCredentialSource.credentials()).userID)
            }
            else -> error("Unsupported supplier")
        }

    /**
     * The client is shared by every API, the feedback transport and the developer login built in
     * create, so all of them stop working after close.
     */
    override fun close() = httpClient.close()

    /**
     * state holds one of the fixed labels set in revalidateCart or by the portal check; changes
     * lists the differences found.
     */
    data class CartFreshness(val article: String, val state: String, val changes: List<String>)

    companion object {
        // The application context is used, so long-lived components never keep the caller's
        // context.
        fun create(context: Context): AndroidApplicationComposition {
            // Created before the try, so that if anything below throws, the catch can close it.
            val client = HttpClient(Android)
            return try {
                val app = context.applicationContext
                val credentials = AndroidCredentialStore(app)
                val identity = AndroidDeviceIdentityProvider(app)
                val baseUrl = "https://api.vendor.example"
                val licenseApi = HttpLicenseApi(client, baseUrl)
                val registration = DeviceRegistration(licenseApi, identity)
                // The contact and access checks each get their own request-id provider and
                // verifier instance.
                val contact = LicenseSupplierContact(licenseApi, identity, AndroidRequestIdProvider(), AndroidAccessDecisionVerifier())
                val accessCheck = LicenseAccessCheck(licenseApi, identity, AndroidRequestIdProvider(), AndroidAccessDecisionVerifier())
                val gate = LicenseSearchGate(registration, accessCheck)
                val contactCoordinator = SupplierLicenseCoordinator(registration, contact)
                val autoEuroSource = AndroidAutoEuroCredentialSource(credentials)
                val autopiterSource = AndroidAutopiterCredentialSource(credentials)
                val autoligaSource = AndroidAutoligaCredentialSource(credentials)
                val autoEuroApi = AutoEuroHTTPAPI(client, autoEuroSource)
                val autopiterSessions = InMemoryAutopiterSessionStore()
                val autopiterApi = AutopiterHTTPAPI(client, autopiterSource, autopiterSessions)
                val tradeSoftApi = TradeSoftHTTPAPI(client, autoligaSource)
                // Each provider gets a clock lambda returning the current time in milliseconds.
                val autoligaProvider = AutoligaProvider(tradeSoftApi) { System.currentTimeMillis() }
                val autoEuroProvider = AutoEuroProvider(autoEuroApi) { System.currentTimeMillis() }
                val autopiterProvider = AutopiterProvider(autopiterApi) { System.currentTimeMillis() }
                val preferences = AndroidSupplierPreferencesStore(app)
                val cart = AndroidCartStore(app)
                // The same provider objects serve as connection checkers and as search suppliers,
                // so state such as the in-memory session store is shared between both uses.
                AndroidApplicationComposition(
                    httpClient = client,
                    preferences = SupplierPreferences(preferences),
                    cart = PersistentCart(cart),
                    credentialStore = credentials,
                    feedbackTransport = HTTPFeedbackTransport(client),
                    deviceRegistration = registration,
                    developerLogin = AndroidDeveloperLogin(client, licenseApi, registration, identity, accessCheck),
                    supplierLicenseCoordinator = contactCoordinator,
                    licenseManagement = LicenseManagementCoordinator(licenseApi, licenseApi, registration, identity, AndroidRequestIdProvider(), AndroidAccessDecisionVerifier()),
                    licenseSearchGate = gate,
                    autoEuroConnection = autoEuroProvider,
                    autopiterConnection = autopiterProvider,
                    autoligaConnection = autoligaProvider,
                    autoligaPortalSearch = AndroidAutoligaPortalSearch(credentials),
                    autopiterCredentialSource = autopiterSource,
                    suppliers = listOf(autoEuroProvider, autopiterProvider, autoligaProvider)
                )
            } catch (error: Throwable) {
                // Closes the client only when construction fails; on success, ownership passes to
                // the returned object's close.
                client.close()
                throw error
            }
        }
    }
}
