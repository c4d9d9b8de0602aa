/*
 * Checks that values written through AndroidCredentialStore are still there for a new store
 * instance and reach the AutoEuro, Autopiter and Autoliga credential sources. It also checks that
 * an incomplete set makes each supplier's HTTP client throw its own missing-credentials error
 * before any request is sent.
 */
package ru.rallerel.android.credentials

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.rallerel.core.suppliers.autoeuro.AutoEuroAPIException
import ru.rallerel.core.suppliers.autoeuro.AutoEuroHTTPAPI
import ru.rallerel.core.suppliers.autopiter.AutopiterCredentials
import ru.rallerel.core.suppliers.autopiter.AutopiterException
import ru.rallerel.core.suppliers.autopiter.AutopiterHTTPAPI
import ru.rallerel.core.suppliers.autopiter.InMemoryAutopiterSessionStore
import ru.rallerel.core.suppliers.tradesoft.TradeSoftCredentials
import ru.rallerel.core.suppliers.tradesoft.TradeSoftException
import ru.rallerel.core.suppliers.tradesoft.TradeSoftHTTPAPI

@RunWith(RobolectricTestRunner::class)
class AndroidCredentialSourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun writtenValuesSurviveNewStoreAndReachEachSource() = runTest {
        val keys = listOf(
            "autoeuro-api-key", "autopiter-user-id", "autopiter-password",
            "tradesoft-user", "tradesoft-password", "autoliga-login", "autoliga-password"
        )
        // Values are written through one store and read through a second, so passing shows they
        // are kept outside the first instance. Each value is "v-" plus its key, so a swapped key
        // would fail the match.
        AndroidCredentialStore(context).apply { keys.forEach { write(it, "v-$it") } }
        val store = AndroidCredentialStore(context)
        assertEquals("v-autoeuro-api-key", AndroidAutoEuroCredentialSource(store).apiKey())
        assertEquals(
            AutopiterCredentials("v-autopiter-user-id", "v-autopiter-password"),
            AndroidAutopiterCredentialSource(store).credentials()
        )
        // The Autoliga source packs all four tradesoft and autoliga values into one
        // TradeSoftCredentials, in the order user, password, login, password.
        assertEquals(
            TradeSoftCredentials("v-tradesoft-user", "v-tradesoft-password", "v-autoliga-login", "v-autoliga-password"),
            AndroidAutoligaCredentialSource(store).credentials()
        )
    }

    @Test
    fun missingValueGivesEachSuppliersMissingCredentialsError() = runTest {
        // This test expects AutoEuro's key to be absent, so it depends on not seeing the values
        // the other test wrote.
        val store = AndroidCredentialStore(context)
        // Only the user id is written, so Autopiter still lacks its password.
        store.write("autopiter-user-id", "user")
        // Three of the four values are set and autoliga-password is left out, so a single gap must
        // already count as missing.
        listOf("tradesoft-user", "tradesoft-password", "autoliga-login").forEach { store.write(it, "value") }
        // The engine throws on any request, so each expected error has to come from the credential
        // lookup before the network is reached.
        val client = HttpClient(MockEngine { error("no request expected") })
        assertEquals(
            AutoEuroAPIException.MissingAPIKey,
            runCatching { AutoEuroHTTPAPI(client, AndroidAutoEuroCredentialSource(store)).payers() }.exceptionOrNull()
        )
        assertEquals(
            AutopiterException.MissingCredentials,
            runCatching {
                // For Autopiter, the missing password surfaces from ensureAuthorized.
                AutopiterHTTPAPI(client, AndroidAutopiterCredentialSource(store), InMemoryAutopiterSessionStore()).ensureAuthorized()
            }.exceptionOrNull()
        )
        assertEquals(
            TradeSoftException.MissingCredentials,
            runCatching { TradeSoftHTTPAPI(client, AndroidAutoligaCredentialSource(store)).producers("A1", "1") }.exceptionOrNull()
        )
    }
}
