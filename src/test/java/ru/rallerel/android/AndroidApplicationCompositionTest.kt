/*
 * Builds AndroidApplicationComposition under Robolectric with a mock HTTP engine that fails every
 * request and with fake licence and supplier providers. It then checks how search reports
 * progress, how licence refusal, a blank article and disabled suppliers end a search, and how cart
 * revalidation splits portal items from TradeSoft items. Each test gets a fresh instance, so
 * preferences and the progress list start clean, though the stored preferences belong to the
 * Robolectric application.
 */
package ru.rallerel.android

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.rallerel.android.credentials.AndroidAutopiterCredentialSource
import ru.rallerel.android.credentials.AndroidCredentialStore
import ru.rallerel.android.license.AndroidDeveloperLogin
import ru.rallerel.android.storage.AndroidCartStore
import ru.rallerel.android.storage.AndroidSupplierPreferencesStore
import ru.rallerel.core.application.*
import ru.rallerel.core.cart.CartItem
import ru.rallerel.core.cart.PersistentCart
import ru.rallerel.core.feedback.HTTPFeedbackTransport
import ru.rallerel.core.license.*
import ru.rallerel.core.preferences.SupplierPreferences
import ru.rallerel.core.suppliers.*
import ru.rallerel.core.suppliers.tradesoft.*

/** No portal login is saved: the portal fails at once, offline. */
@RunWith(RobolectricTestRunner::class)
class AndroidApplicationCompositionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = FakeLicenseApi()
    private val preferences = SupplierPreferences(AndroidSupplierPreferencesStore(app))
    // Each search callback adds the result so far and whether the search is done.
    private val progress = mutableListOf<Pair<SupplierSearchResult, Boolean>>()

    // Only the supplier list varies. All three connection checkers are `none`, whose
    // checkConnection throws, so these tests must never trigger a connection check.
    private fun composition(vararg suppliers: SupplierSearchProviding): AndroidApplicationComposition {
        val client = HttpClient(MockEngine { error("no network here") })
        val store = AndroidCredentialStore(app)
        val id = FakeIdentity("dev")
        val registration = DeviceRegistration(api, id)
        val access = LicenseAccessCheck(api, id, Ids(), Base64Verifier)
        val none = object : SupplierConnectionChecking { override suspend fun checkConnection() = error("unused") }
        return AndroidApplicationComposition(client, preferences, PersistentCart(AndroidCartStore(app)), store,
            HTTPFeedbackTransport(client), registration, AndroidDeveloperLogin(client, api, registration, id, access),
            SupplierLicenseCoordinator(registration, LicenseSupplierContact(api, id, Ids(), Base64Verifier)),
            LicenseManagementCoordinator(api, HttpLicenseApi(client, "https://api.vendor.example"), registration, id, Ids(), Base64Verifier),
            LicenseSearchGate(registration, access), none, none, none, AndroidAutoligaPortalSearch(store),
            AndroidAutopiterCredentialSource(store), suppliers.toList())
    }

    // Runs a search that records every progress callback.
    private suspend fun AndroidApplicationComposition.run(article: String) = search(article) { r, done -> progress += r to done }

    @Test
    fun searchReportsEachAnswerAndRerunsPortalForDominantBrand() = runBlocking {
        // Turns on the portal search as well as the providers.
        preferences.autoligaEnabled = true
        // The second provider waits until the first progress callback completes `late`. This fixes
        // the order: the first supplier's answer is reported before the second's.
        val late = CompletableDeferred<Unit>()
        val mann = offer("autoeuro", "1", brand = "Mann")
        val bosch = listOf(offer("autopiter", "1", brand = "BOSCH"), offer("autopiter", "2", brand = "Bosch"))
        val euro = FakeSupplier("autoeuro") { listOf(mann) }
        val piter = FakeSupplier("autopiter") { late.await(); bosch }
        val tradeSoft = FakeSupplier("autoliga") { emptyList() }
        // The article " w712/75 " reaches the provider trimmed and upper-cased (see the euro.asked
        // check).
        val result = composition(tradeSoft, euro, piter).search(" w712/75 ") { r, done ->
            progress += r to done
            late.complete(Unit)
        }
        // The final result holds the offers of both answering suppliers. The portal-supplier
        // provider is never asked, and the only failure comes from the portal search, which has no
        // login saved.
        assertEquals(SupplierSearchResult(listOf(mann) + bosch, listOf(SupplierSearchFailure("autoliga", "Не указан логин портала Автолиги"))), result)
        // AutoEuro, portal run for MANN, Autopiter, one more portal run for BOSCH.
        assertEquals(listOf(false, false, false, true), progress.map { it.second })
        // The last progress report carries the same result that search returns.
        assertEquals(result, progress.last().first)
        assertEquals(listOf("W712/75"), euro.asked)
        assertTrue(tradeSoft.asked.isEmpty())
    }

    @Test
    fun refusalBlankFailureAndNothingEnabledEndOnce() = runBlocking {
        // With this supplier disabled, its fake is never called (checked at the end).
        preferences.autopiterEnabled = false
        val euro = FakeSupplier("autoeuro") { error("bad key") }
        val piter = FakeSupplier("autopiter") { listOf(offer("autopiter", "1")) }
        val composition = composition(euro, piter)
        // Access required: the search throws before any progress callback.
        api.state = LicenseAccessState.ACCESS_REQUIRED
        assertEquals("Active RalleRel access is required.", runCatching { composition.run("W712/75") }.exceptionOrNull()?.message)
        assertTrue(progress.isEmpty())
        api.state = LicenseAccessState.TRIAL_ACTIVE
        val empty = SupplierSearchResult(emptyList(), emptyList())
        // A blank article gives an empty result, reported once as done.
        assertEquals(empty, composition.run("   "))
        val failed = SupplierSearchResult(emptyList(), listOf(SupplierSearchFailure("autoeuro", "bad key")))
        // An exception in a provider becomes a failure carrying its message.
        assertEquals(failed, composition.run("W712/75"))
        // With no supplier enabled, the search ends at once with an empty result.
        preferences.autoEuroEnabled = false
        assertEquals(empty, composition.run("W712/75"))
        // Each completed run reports exactly one progress entry, marked done. The refused run
        // reports none.
        assertEquals(listOf(empty to true, failed to true, empty to true), progress)
        // The refused and blank runs never reached the provider.
        assertEquals(1, euro.asked.size)
        assertTrue(piter.asked.isEmpty())
    }

    @Test
    fun autoligaCartSplitsPortalAndTradeSoft() = runBlocking {
        // Only preOrderSearch answers, with an empty list; the other calls throw. Revalidation
        // must therefore use preOrderSearch alone.
        val gone = object : TradeSoftAPI {
            override suspend fun producers(article: String, providerID: String) = error("unused")
            override suspend fun prices(article: String, producer: String, providerID: String) = error("unused")
            override suspend fun preOrderSearch(article: String, producer: String, itemHash: String, providerID: String) =
                emptyList<TradeSoftPriceItem>()
        }
        // Four items, all added with 0L: a portal selection, a TradeSoft hash, a portal selection
        // with a blank brand, and an item from another supplier.
        val items = listOf(
            offer("autoliga", "portal-selection:77"), offer("autoliga", "hash1"),
            offer("autoliga", "portal-selection:78", brand = " "), offer("other", "hash2"),
        ).map { CartItem.supplierOffer(it, 0L) }
        val portal = listOf(
            "Не удалось повторно получить предложения портала Автолиги. Попробуйте позже.",
            "Не удалось определить исходный запрос к порталу Автолиги.",
        )
        val checked = composition(AutoligaProvider(gone) { 0L }).revalidateCart("Autoliga", items)
        // The hash item is unavailable because preOrderSearch found nothing.
        assertEquals("Недоступно", checked[1].state)
        // One message per item, in order: the portal could not be queried again offline; the
        // original offer was not found; the original portal request could not be determined from
        // the blank brand; checking is not yet available for the other supplier.
        assertEquals(listOf(portal[0], "Исходное предложение Автолиги больше не найдено.", portal[1],
            "Проверка предложения пока недоступна."), checked.map { it.changes.single() })
        val failed = "Проверка предложения TradeSoft не удалась. Попробуйте позже."
        // Without the provider, both non-portal items get the TradeSoft failure message, and the
        // portal messages stay the same.
        val withoutTradeSoft = composition().revalidateCart("autoliga", items)
        assertEquals(listOf(portal[0], failed, portal[1], failed), withoutTradeSoft.map { it.changes.single() })
    }
}
