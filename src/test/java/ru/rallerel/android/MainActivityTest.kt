/*
 * Drives MainActivity under Robolectric with a real Android HTTP client. It checks the licence
 * state shown on start, search across enabled suppliers into the results table, the cart and its
 * persistence across restarts, freshness checks, the supplier connect buttons, the licence
 * actions, developer login, and the feedback link. Views are found by walking the whole decor view
 * tree and matching hints or texts. Background jobs are awaited by running the main looper until a
 * condition holds, for at most 60 s. granted() replaces the activity's composition with one whose
 * licence API and verifier accept everything, so search tests get past the licence gate.
 */
package ru.rallerel.android

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TableRow
import android.widget.TextView
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import java.io.File
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.rallerel.android.credentials.AndroidAutoEuroCredentialSource
import ru.rallerel.android.credentials.AndroidAutoligaCredentialSource
import ru.rallerel.android.credentials.AndroidAutopiterCredentialSource
import ru.rallerel.android.credentials.AndroidCredentialStore
import ru.rallerel.android.license.AndroidDeveloperLogin
import ru.rallerel.android.license.AndroidDeviceIdentityProvider
import ru.rallerel.android.license.AndroidRequestIdProvider
import ru.rallerel.android.storage.AndroidCartStore
import ru.rallerel.android.storage.AndroidSupplierPreferencesStore
import ru.rallerel.core.cart.PersistentCart
import ru.rallerel.core.feedback.HTTPFeedbackTransport
import ru.rallerel.core.license.AccessCheckRequest
import ru.rallerel.core.license.AccessDecisionVerifier
import ru.rallerel.core.license.CreateChallengeRequest
import ru.rallerel.core.license.CreateChallengeResponse
import ru.rallerel.core.license.DevicePlatform
import ru.rallerel.core.license.DeviceRegistration
import ru.rallerel.core.license.HttpLicenseApi
import ru.rallerel.core.license.LicenseAccessCheck
import ru.rallerel.core.license.LicenseAccessState
import ru.rallerel.core.license.LicenseApi
import ru.rallerel.core.license.LicenseApiResult
import ru.rallerel.core.license.LicenseManagementCoordinator
import ru.rallerel.core.license.LicenseSearchGate
import ru.rallerel.core.license.LicenseSupplierContact
import ru.rallerel.core.license.RegisterDeviceRequest
import ru.rallerel.core.license.RegisterDeviceResponse
import ru.rallerel.core.license.SupplierContactRequest
import ru.rallerel.core.license.SupplierContactResponse
import ru.rallerel.core.license.SupplierLicenseCoordinator
import ru.rallerel.core.preferences.SupplierPreferences
import ru.rallerel.core.suppliers.autoeuro.AutoEuroHTTPAPI
import ru.rallerel.core.suppliers.autoeuro.AutoEuroProvider
import ru.rallerel.core.suppliers.autopiter.AutopiterHTTPAPI
import ru.rallerel.core.suppliers.autopiter.AutopiterProvider
import ru.rallerel.core.suppliers.autopiter.InMemoryAutopiterSessionStore
import ru.rallerel.core.suppliers.tradesoft.AutoligaProvider
import ru.rallerel.core.suppliers.tradesoft.TradeSoftHTTPAPI

/**
 * Runs against the stand-ins (bash stubs/start): the licence stand-in refuses everything, so
 * search tests begin behind the licence check with their own granted api and verifier.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Loaded when each test instance is built; a missing properties file fails every test.
     */
    private val accepted = Properties().apply { File("stubs/credentials.properties").reader().use { load(it) } }
    /**
     * The exact status text expected whenever the licence server refuses with 403.
     */
    private val refusal = "Сервер лицензий отказал (403): LICENSE_REQUIRED."

    @Test
    fun startShowsAccessStateAndSearchIsRefusedByLicence() {
        // start() returns only once no view shows the running marker.
        val activity = start()
        assertTrue(activity.screen().contains(refusal))
        activity.field("Артикул").setText("W712/75")
        activity.button("Найти").performClick()
        // Waits for the status prefix, then checks the full text and that no result rows were
        // added.
        waitFor { activity.statusView.text.startsWith("Поиск недоступен") }
        assertEquals("Поиск недоступен: LICENSE_REQUIRED", activity.statusView.text.toString())
        assertEquals(0, activity.resultsView.childCount)
    }

    @Test
    fun searchShowsEveryEnabledSupplierInTheTableWithPortalColour() {
        val activity = granted()
        // The third Switch in tree order is the portal supplier's switch (see the connect test
        // below), so this depends on layout order.
        activity.views().filterIsInstance<Switch>()[2].isChecked = true
        search(activity)
        // Three offers, one per supplier. The status text is the failure message.
        assertTrue(activity.statusView.text.toString(), activity.statusView.text.endsWith(": 3 предложений."))
        val rows = activity.rows()
        // Sorted, because suppliers may answer in any order.
        assertEquals(listOf("AutoEuro", "Autopiter", "Автолига"), rows.map { it.cell(0) }.sorted())
        val portal = rows.single { it.cell(0) == "Автолига" }
        // Portal rows are told apart by this background colour.
        assertEquals(Color.parseColor("#FFF2CC"), (portal.background as ColorDrawable).color)
    }

    @Test
    fun cartAddsFromTableChangesQuantityRemovesAndSurvivesRestart() {
        val activity = granted()
        search(activity)
        // The first two add buttons belong to the first two rows, and the cart groups keep the
        // order in which items were added.
        activity.button("В корзину", 0).performClick()
        activity.button("В корзину", 1).performClick()
        val cart = activity.applicationComposition.cart
        assertEquals(listOf("AutoEuro", "Autopiter"), cart.groups.map { it.supplierName })
        // The first group's count goes 1 → 3 after two pluses, then → 2 after one minus.
        activity.button("+").performClick()
        activity.button("+").performClick()
        activity.button("−").performClick()
        assertEquals(2, cart.groups[0].itemCount)
        assertTrue(activity.screen().contains("AutoEuro: 2 шт."))
        // The first delete button removes the whole first group.
        activity.button("Удалить").performClick()
        assertEquals(listOf("Autopiter"), cart.groups.map { it.supplierName })

        // A new activity reads the same persistent cart. Removing the supplier empties it, and a
        // third start confirms the store is empty.
        val restarted = start()
        assertTrue(restarted.screen().contains("Autopiter: 1 шт."))
        restarted.button("Удалить поставщика из корзины").performClick()
        assertTrue(restarted.screen().contains("Корзина пуста."))
        assertTrue(start().applicationComposition.cart.items.isEmpty())
    }

    @Test
    fun freshnessCheckOfEachSupplierGroup() {
        val activity = granted()
        activity.views().filterIsInstance<Switch>()[2].isChecked = true
        search(activity)
        repeat(3) { activity.button("В корзину", it).performClick() }
        val statuses = List(3) { activity.run("Проверить актуальность").text.toString() }
        assertEquals(List(3) { "W712/75: Актуально" }, statuses)
        assertEquals(3, activity.views().count { it is Button && it.text == "Повторить проверку актуальности" })
    }

    @Test
    fun autoEuroConnectSavesKeyAndReachesLicenceServer() {
        val activity = start()
        activity.field("API-key").setText(accepted.getProperty("autoeuro-api-key"))
        // The expected refusal shows the flow passed the supplier check and reached the licence
        // server. A wrong key stops earlier with another message.
        assertEquals(refusal, activity.run("Сохранить и проверить", 0).text.toString())
        // The key is saved even though the licence server refused.
        assertEquals(accepted.getProperty("autoeuro-api-key"), AndroidCredentialStore(app).read("autoeuro-api-key"))
        activity.field("API-key").setText("wrong")
        assertFalse(activity.run("Сохранить и проверить", 0).text.startsWith("Сервер лицензий"))
    }

    @Test
    fun autopiterConnectReachesLicenceServer() {
        val activity = start()
        activity.field("User ID").setText(accepted.getProperty("autopiter-user-id"))
        activity.field("Пароль").setText(accepted.getProperty("autopiter-password"))
        // Index 1 is the second supplier's connect button.
        assertEquals(refusal, activity.run("Сохранить и проверить", 1).text.toString())
    }

    @Test
    fun autoligaConnectTurnsItsSwitchOn() {
        val activity = start()
        // Each field is found by its hint and filled from the property with the paired key.
        mapOf("TradeSoft логин" to "tradesoft-user", "TradeSoft пароль" to "tradesoft-password",
            "Автолига логин" to "autoliga-login", "Автолига пароль" to "autoliga-password")
            .forEach { (hint, key) -> activity.field(hint).setText(accepted.getProperty(key)) }
        // The switch starts off. A successful connect turns it on and also stores the preference.
        val switch = activity.views().filterIsInstance<Switch>()[2]
        assertFalse(switch.isChecked)
        assertTrue(activity.run("Сохранить и проверить", 2).text.startsWith("Автолига подключена."))
        assertTrue(switch.isChecked)
        assertTrue(activity.applicationComposition.preferences.autoligaEnabled)
    }

    @Test
    fun licenceActionsEndInTheServersRefusal() {
        // A supplier key is saved before the activity starts.
        AndroidCredentialStore(app).write("autoeuro-api-key", accepted.getProperty("autoeuro-api-key"))
        val activity = start()
        activity.field("Номер платежа").setText("T-1")
        activity.field("Номер покупки").setText("P-1")
        activity.field("E-mail для покупки на сайте").setText("buyer@example.com")
        activity.field("E-mail покупателя").setText("buyer@example.com")
        activity.field("Код из письма").setText("123456")
        for (title in listOf("Подтвердить покупку", "Активировать", "Восстановить", "Перенести на это устройство",
            "Купить на сайте", "Статус оплаты", "Восстановить по коду")) {
            // The title doubles as the assertion message, so a failure names the action.
            assertEquals(title, refusal, activity.run(title).text.toString())
        }
        // Sending the code fails with its own message instead of the licence refusal.
        assertEquals("Не удалось отправить код. Повторите позже.", activity.run("Отправить код").text.toString())
    }

    @Test
    fun developerLoginRequestsAndConfirmsCode() {
        val activity = start()
        activity.field("E-mail разработчика").setText("dev@example.com")
        // The code request is refused for this account on Android, and confirming the code then
        // fails at device registration.
        assertEquals("Не удалось запросить код: нет прав на Android для этой учётной записи.",
            activity.run("Запросить код").text.toString())
        activity.field("Код").setText("123456")
        assertEquals("Регистрация устройства отклонена сервером.", activity.run("Подтвердить код").text.toString())
        // The code field is cleared after the attempt.
        assertEquals("", activity.field("Код").text.toString())
    }

    @Test
    fun feedbackButtonOpensFeedbackActivity() {
        val activity = start()
        activity.button("Написать разработчику").performClick()
        // Robolectric records the started intent without launching the screen.
        assertEquals(FeedbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.settled() }

    /** An activity whose composition passes the licence check, with the stand-ins' logins saved. */
    private fun granted(): MainActivity {
        val store = AndroidCredentialStore(app)
        // Every property key becomes a credential-store key with the same name.
        accepted.stringPropertyNames().forEach { store.write(it, accepted.getProperty(it)) }
        val activity = start()
        // The composition built by start() is closed before it is replaced.
        activity.applicationComposition.close()
        // One client is shared by every provider and by the new composition.
        val client = HttpClient(Android)
        val identity = AndroidDeviceIdentityProvider(app)
        val open = SupplierContactResponse(LicenseAccessState.TRIAL_ACTIVE, "trial", "2026-12-01", "2027-01-01", "2026-12-16", "signed")
        // Every call succeeds; access checks and supplier contacts both return the same open trial
        // answer.
        val api = object : LicenseApi {
            override suspend fun checkAccess(request: AccessCheckRequest) = LicenseApiResult.Success(open)
            override suspend fun successfulSupplierContact(request: SupplierContactRequest) = LicenseApiResult.Success(open)
            override suspend fun createChallenge(request: CreateChallengeRequest) =
                LicenseApiResult.Success(CreateChallengeResponse("challenge", "challenge"))
            override suspend fun registerDevice(request: RegisterDeviceRequest) =
                LicenseApiResult.Success(RegisterDeviceResponse("device", DevicePlatform.ANDROID, "active"))
        }
        val verifier = object : AccessDecisionVerifier {
            // Every signature is accepted, so the signed answers pass verification.
            override fun verify(payload: ByteArray, signatureBase64: String) = true
        }
        val registration = DeviceRegistration(api, identity)
        val access = LicenseAccessCheck(api, identity, AndroidRequestIdProvider(), verifier)
        val autoEuro = AutoEuroProvider(AutoEuroHTTPAPI(client, AndroidAutoEuroCredentialSource(store))) { System.currentTimeMillis() }
        // The session store is in memory, so this supplier's cookie lasts only as long as this
        // activity's composition.
        val autopiter = AutopiterProvider(
            AutopiterHTTPAPI(client, AndroidAutopiterCredentialSource(store), InMemoryAutopiterSessionStore()),
        ) { System.currentTimeMillis() }
        val autoliga = AutoligaProvider(TradeSoftHTTPAPI(client, AndroidAutoligaCredentialSource(store))) { System.currentTimeMillis() }
        // The argument order matches the composition built in the other test, with real providers
        // in the three connection-checker slots and in the supplier list.
        activity.applicationComposition = AndroidApplicationComposition(
            client, SupplierPreferences(AndroidSupplierPreferencesStore(app)), PersistentCart(AndroidCartStore(app)), store,
            HTTPFeedbackTransport(client), registration, AndroidDeveloperLogin(client, api, registration, identity, access),
            SupplierLicenseCoordinator(registration, LicenseSupplierContact(api, identity, AndroidRequestIdProvider(), verifier)),
            LicenseManagementCoordinator(api, HttpLicenseApi(client, "https://api.vendor.example"), registration, identity,
                AndroidRequestIdProvider(), verifier),
            LicenseSearchGate(registration, access), autoEuro, autopiter, autoliga, AndroidAutoligaPortalSearch(store),
            AndroidAutopiterCredentialSource(store), listOf(autoEuro, autopiter, autoliga),
        )
        return activity
    }

    private fun search(activity: MainActivity) {
        activity.field("Артикул").setText("W712/75")
        activity.button("Найти").performClick()
        // Waits until the status reports the search has finished.
        waitFor { activity.statusView.text.startsWith("Поиск завершён") }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            // The deadline is checked before each round, so a condition that never holds fails
            // after 60 s.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the main-looper tasks that are due; the sleep lets background work move on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Settled means no TextView anywhere in the tree shows the running marker.
     */
    private fun MainActivity.settled() = waitFor { views().none { it is TextView && it.text == "Выполняется…" } }

    /** Clicks an action button and returns the status view it updated, once its job has ended. */
    private fun MainActivity.run(title: String, index: Int = 0): TextView {
        button(title, index).performClick()
        // Exactly one status view must show the marker right after the click; none or two throw.
        // The same view is returned once its job has changed the text.
        val status = views().filterIsInstance<TextView>().single { it.text == "Выполняется…" }
        settled()
        return status
    }

    /**
     * Includes hidden views, since visibility is not checked.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun MainActivity.views() = all(window.decorView)
    private fun MainActivity.screen() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun MainActivity.field(hint: String) = views().filterIsInstance<EditText>().single { it.hint == hint }
    /**
     * Takes the index-th button with exactly this text; too few matches throw.
     */
    private fun MainActivity.button(title: String, index: Int = 0) = views().filterIsInstance<Button>().filter { it.text == title }[index]
    /**
     * drop(1) skips the table's header row.
     */
    private fun MainActivity.rows() = all(resultsView).filterIsInstance<TableRow>().drop(1)
    /**
     * Every cell is assumed to be a TextView.
     */
    private fun TableRow.cell(index: Int) = (getChildAt(index) as TextView).text.toString()
}
