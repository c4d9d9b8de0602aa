/*
 * Tests the license rules over in-memory implementations. FakeLicenseApi answers with a decision
 * for its current state, signed as the Base64 of AccessDecision.payload. Base64Verifier accepts a
 * signature only when it equals the Base64 of the payload being checked, so a decision passes only
 * when it was built for the same request id and device. FakeIdentity and Ids supply the device id
 * and numbered request ids. The tests cover the search gate, the refusal of decisions signed for
 * another request, the management coordinator, and the canonical digests and payload text.
 */
package ru.rallerel.core.license

import java.io.IOException
import java.lang.reflect.Proxy
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.rallerel.core.license.LicenseAccessState.*
import ru.rallerel.core.license.LicenseApiResult.*

internal fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/**
 * With a null deviceId, identity() returns null, and the gate tests below then see a register
 * call. bindDeviceId stores whatever id it is given.
 */
internal class FakeIdentity(var deviceId: String? = null) : DeviceIdentityProvider {
    override val platform = DevicePlatform.ANDROID
    override suspend fun identity() = deviceId?.let { DeviceIdentity(it, platform, "pk") }
    override suspend fun bindDeviceId(deviceId: String) { this.deviceId = deviceId }
    override suspend fun publicKeySpkiBase64() = "pk"
    // The signature is the payload's Base64, which Base64Verifier accepts for the same bytes.
    override suspend fun sign(payload: ByteArray) = b64(payload)
}

internal class Ids(private var n: Int = 0) : RequestIdProvider {
    /**
     * Pre-increment makes each instance's first id req1, then req2.
     */
    override fun newRequestId() = "req${++n}"
}

/** Accepts only the Base64 of exactly the expected payload. */
internal object Base64Verifier : AccessDecisionVerifier {
    override fun verify(payload: ByteArray, signatureBase64: String) = b64(payload) == signatureBase64
}

/** Signs each decision for the request it answers, or for [signedFor]. */
internal class FakeLicenseApi(var state: LicenseAccessState = TRIAL_ACTIVE) : LicenseApi {
    /**
     * Challenge, register and access-check requests are recorded. successfulSupplierContact is
     * not, so the call counts below cover only those three.
     */
    val calls = mutableListOf<Any>()
    /**
     * When set, every decision is signed for this id instead of the request's, so the signature no
     * longer matches the request being checked.
     */
    var signedFor: String? = null
    var challenge: LicenseApiResult<CreateChallengeResponse> = Success(CreateChallengeResponse("c1", "nonce"))
    var register: LicenseApiResult<RegisterDeviceResponse> = Success(RegisterDeviceResponse("dev", DevicePlatform.ANDROID, "ok"))
    fun decision(requestId: String, deviceId: String): SupplierContactResponse {
        // The signature field starts empty, and copy fills it with the Base64 of the payload
        // computed over that unsigned response.
        val r = SupplierContactResponse(state, "t1", "2026-12-01", "2027-01-01", "2026-12-16", "")
        return r.copy(decisionSignatureBase64 = b64(AccessDecision.payload(signedFor ?: requestId, deviceId, r)))
    }
    override suspend fun checkAccess(request: AccessCheckRequest) = Success(decision(request.requestId, request.deviceId)).also { calls += request }
    override suspend fun createChallenge(request: CreateChallengeRequest) = challenge.also { calls += request }
    override suspend fun registerDevice(request: RegisterDeviceRequest) = register.also { calls += request }
    override suspend fun successfulSupplierContact(request: SupplierContactRequest) = Success(decision(request.requestId, request.deviceId))
}

class LicenseRulesTest {
    private val api = FakeLicenseApi()
    private val id = FakeIdentity("dev")
    private val digest = SupplierIdentity.autopiterDigestHex("42")
    /**
     * Each check gets a new Ids, so its first request id is req1.
     */
    private fun check() = LicenseAccessCheck(api, id, Ids(), Base64Verifier)
    private suspend fun thrown(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull()
    /**
     * Returns what requireSearchAccess throws, or null when access is granted. A new gate and
     * check are built on each call around the given identity.
     */
    private suspend fun refusal(identity: FakeIdentity = id) =
        thrown { LicenseSearchGate(DeviceRegistration(api, identity), LicenseAccessCheck(api, identity, Ids(), Base64Verifier)).requireSearchAccess() }

    @Test
    fun searchGateAdmitsOnlyActiveAccess() = runBlocking {
        // TRIAL_ACTIVE and LICENSE_ACTIVE pass with null, while NO_TRIAL and ACCESS_REQUIRED each
        // throw their own message.
        val reasons = listOf(TRIAL_ACTIVE, LICENSE_ACTIVE, NO_TRIAL, ACCESS_REQUIRED).map { api.state = it; refusal()?.message }
        // The access check is signed over DeviceProof.payload for device dev, with challenge id c1
        // and nonce from the challenge reply.
        assertEquals(b64(DeviceProof.payload("dev", "c1", "nonce")), (api.calls.last() as AccessCheckRequest).signatureBase64)
        assertEquals(listOf(null, null, "Trial is not active. Connect a supplier first.", "Active RalleRel access is required."), reasons)
        // A refused challenge with a code throws that code; without a code, the message carries
        // the status 429.
        api.challenge = Rejected(403, "LICENSE_REQUIRED")
        assertEquals("LICENSE_REQUIRED", refusal()?.message)
        api.challenge = Rejected(429, null)
        assertEquals("License server rejected access check (429).", refusal()?.message)
        val cause = IOException("offline")
        api.challenge = CheckFailed(cause)
        // The CheckFailed cause is rethrown as the same object.
        assertSame(cause, refusal())
        // A refused registration, or an id for another platform, asks for no challenge.
        val calls = api.calls.size
        // The empty FakeIdentity forces a registration, whose refusal code becomes the message.
        api.register = Rejected(403, "DEVICE_BLOCKED")
        assertEquals("DEVICE_BLOCKED", refusal(FakeIdentity())?.message)
        // A registration answered for the WINDOWS platform throws IllegalArgumentException.
        api.register = Success(RegisterDeviceResponse("win", DevicePlatform.WINDOWS, "ok"))
        val other = FakeIdentity()
        assertTrue(refusal(other) is IllegalArgumentException)
        // Exactly two register calls and no challenge were recorded, and the second identity never
        // had an id bound.
        assertEquals(listOf(calls + 2, null), listOf(api.calls.size, other.deviceId))
    }

    @Test
    fun decisionSignedForAnotherRequestIsRefused() = runBlocking {
        val contact = SupplierLicenseCoordinator(DeviceRegistration(api, id), LicenseSupplierContact(api, id, Ids(), Base64Verifier))
        // Both paths pass while decisions are signed for their own request id.
        assertTrue(check().check() is Success)
        assertTrue(contact.successfulContact("autopiter", digest) is Success)
        api.signedFor = "another-request"
        val invalid = "Invalid access decision signature"
        // With the signature made for another request, both results are CheckFailed with this
        // message.
        for (result in listOf(check().check(), contact.successfulContact("autopiter", digest))) {
            assertEquals(invalid, (result as CheckFailed).cause.message)
        }
        assertEquals(invalid, refusal()?.message)
        val calls = api.calls.size
        // An uppercase digest fails an argument check before any recorded call is made.
        assertTrue(thrown { contact.successfulContact("autopiter", digest.uppercase()) } is IllegalArgumentException)
        assertEquals(calls, api.calls.size)
    }

    @Test
    fun managementNeedsFreshProofAndVerifies() = runBlocking {
        val sent = mutableListOf<Any>()
        // This reply is signed for req1 and dev, so it verifies only for a coordinator's first
        // request.
        var reply: Any = Success(api.decision("req1", "dev"))
        // The proxy answers every LicenseManagementApi method by recording its first argument and
        // returning the current reply.
        val management = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LicenseManagementApi::class.java)) { _, _, args ->
            sent += args!![0]!!
            reply
        } as LicenseManagementApi
        val coordinator = LicenseManagementCoordinator(api, management, DeviceRegistration(api, id), id, Ids(), Base64Verifier)
        // Recovery trims email and code, and transfer = true becomes the operation TRANSFER. The
        // req1 decision verifies here.
        assertEquals(reply, coordinator.recoverByEmail(" A@b.ru ", " 123 ", transfer = true))
        val recovery = sent.last() as LicenseEmailRecoveryRequest
        assertEquals(listOf("A@b.ru", "123", "TRANSFER"), listOf(recovery.email, recovery.code, recovery.operation))
        // This call draws req2, so the req1 decision fails.
        assertTrue(coordinator.activate("p1") is CheckFailed)
        // Payment calls pass unverified; buyer email trimmed, lowercased.
        reply = Success("paid")
        assertEquals(reply, coordinator.checkoutWebsite(" Buyer@Mail.RU "))
        assertEquals("buyer@mail.ru", (sent.last() as RobokassaCheckoutRequest).buyerEmail)
        // Unregistered: nothing is sent.
        val calls = sent.size
        api.register = Rejected(403, "DEVICE_BLOCKED")
        val none = FakeIdentity()
        // activate returns the registration's own Rejected result.
        assertEquals(api.register, LicenseManagementCoordinator(api, management, DeviceRegistration(api, none), none, Ids(), Base64Verifier).activate("p1"))
        assertEquals(calls, sent.size)
    }

    @Test
    fun digestsAndDecisionPayloadAreCanonical() {
        val euro = { keys: List<String> -> SupplierIdentity.autoEuroDigestHex(keys) }
        // Before hashing, AutoEuro keys are trimmed, blanks and duplicates are dropped, and order
        // is ignored.
        assertEquals(euro(listOf(" k2", "k1", "k2", " ")), euro(listOf("k1", "k2")))
        // Moving characters from one key to the next must change the digest.
        assertNotEquals(euro(listOf("ab", "c")), euro(listOf("a", "bc")))
        // The Autopiter id is trimmed before hashing.
        assertEquals(digest, SupplierIdentity.autopiterDigestHex(" 42 "))
        val response = SupplierContactResponse(TRIAL_ACTIVE, "t1", "a", "b", "now", "sig")
        // The payload is a versioned first line followed by key=value lines in a fixed order,
        // joined by newlines. The signature is not part of it.
        assertEquals("rallerel-access-decision-v1\nrequestId=r\ndeviceId=d\naccessState=TRIAL_ACTIVE\ntrialId=t1\n" +
            "trialActivatedAt=a\ntrialExpiresAt=b\nserverTime=now", AccessDecision.payload("r", "d", response).decodeToString())
        // A value containing a newline is refused, so no field can add a line of its own to the
        // payload.
        assertTrue(runCatching { AccessDecision.payload("r", "d", response.copy(trialId = "t1\ndeviceId=x")) }.isFailure)
    }
}
