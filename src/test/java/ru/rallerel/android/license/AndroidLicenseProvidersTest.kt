/*
 * Exercises AndroidDeviceIdentityProvider with DeviceRegistration and
 * AndroidAccessDecisionVerifier. The first test registers through a LicenseApi object that records
 * the request. It then builds a second provider on the same context to show that the device id and
 * signing key outlive the instance. The second test shows that a verifier built without a server
 * key rejects a signature the device made itself.
 */
package ru.rallerel.android.license

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.rallerel.core.license.AccessCheckRequest
import ru.rallerel.core.license.CreateChallengeRequest
import ru.rallerel.core.license.DevicePlatform
import ru.rallerel.core.license.DeviceRegistration
import ru.rallerel.core.license.LicenseApi
import ru.rallerel.core.license.LicenseApiResult
import ru.rallerel.core.license.RegisterDeviceRequest
import ru.rallerel.core.license.RegisterDeviceResponse
import ru.rallerel.core.license.SupplierContactRequest

@RunWith(RobolectricTestRunner::class)
class AndroidLicenseProvidersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val payload = "decision".toByteArray()

    @Test
    fun registrationSendsDeviceKeyAndRestartKeepsIdentityAndKey() = runTest {
        var sent: RegisterDeviceRequest? = null
        val api = object : LicenseApi {
            // Registration reaches only registerDevice; these members throw NotImplementedError if
            // called.
            override suspend fun checkAccess(request: AccessCheckRequest) = TODO()
            override suspend fun createChallenge(request: CreateChallengeRequest) = TODO()
            override suspend fun successfulSupplierContact(request: SupplierContactRequest) = TODO()
            override suspend fun registerDevice(request: RegisterDeviceRequest) =
                LicenseApiResult.Success(RegisterDeviceResponse("device-1", DevicePlatform.ANDROID, "active")).also { sent = request }
        }
        val first = AndroidDeviceIdentityProvider(context)
        // Before registration, the provider on this context has no identity.
        assertNull(first.identity())
        val registered = (DeviceRegistration(api, first).ensureRegistered() as LicenseApiResult.Success).value
        // The request carries the Android platform and the provider's public key as Base64 SPKI.
        assertEquals(RegisterDeviceRequest(DevicePlatform.ANDROID, first.publicKeySpkiBase64()), sent)

        val restarted = AndroidDeviceIdentityProvider(context)
        // The registered identity, device id and key included, is read back by a provider created
        // afterwards.
        assertEquals(registered, restarted.identity())
        // The restarted provider signs with the key registered before the restart.
        val signature = restarted.sign(payload)
        // The verifier is built from the key in the registered identity, so a pass proves the
        // restarted provider still signs with that key. A changed payload must fail.
        assertTrue(AndroidAccessDecisionVerifier(registered.publicKeySpkiBase64).verify(payload, signature))
        assertFalse(AndroidAccessDecisionVerifier(registered.publicKeySpkiBase64).verify("other".toByteArray(), signature))
    }

    @Test
    fun verifierWithoutServerKeyRefusesSelfSignedDecision() = runTest {
        val signature = AndroidDeviceIdentityProvider(context).sign(payload)
        // The verifier built without arguments does not accept the device's own signature, so the
        // device alone cannot produce a passing decision.
        assertFalse(AndroidAccessDecisionVerifier().verify(payload, signature))
    }
}
