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

internal class FakeIdentity(var deviceId: String? = null) : DeviceIdentityProvider {
    override val platform = DevicePlatform.ANDROID
    override suspend fun identity() = deviceId?.let { DeviceIdentity(it, platform, "pk") }
    override suspend fun bindDeviceId(deviceId: String) { this.deviceId = deviceId }
    override suspend fun publicKeySpkiBase64() = "pk"
    override suspend fun sign(payload: ByteArray) = b64(payload)
}

internal class Ids(private var n: Int = 0) : RequestIdProvider {
    override fun newRequestId() = "req${++n}"
}

/** Accepts a decision only when its signature is the Base64 of exactly the expected payload. */
internal object Base64Verifier : AccessDecisionVerifier {
    override fun verify(payload: ByteArray, signatureBase64: String) = b64(payload) == signatureBase64
}

/** A licence server that signs each decision for the request it answers (or for [signedFor]). */
internal class FakeLicenseApi(var state: LicenseAccessState = TRIAL_ACTIVE) : LicenseApi {
    val calls = mutableListOf<Any>()
    var signedFor: String? = null
    var access: LicenseApiResult<SupplierContactResponse>? = null
    var challenge: LicenseApiResult<CreateChallengeResponse> = Success(CreateChallengeResponse("c1", "nonce"))
    var register: LicenseApiResult<RegisterDeviceResponse> = Success(RegisterDeviceResponse("dev", DevicePlatform.ANDROID, "active"))
    fun decision(requestId: String, deviceId: String): SupplierContactResponse {
        val r = SupplierContactResponse(state, "t1", "2026-12-01", "2027-01-01", "2026-12-16", "")
        return r.copy(decisionSignatureBase64 = b64(AccessDecision.payload(signedFor ?: requestId, deviceId, r)))
    }
    override suspend fun checkAccess(request: AccessCheckRequest) =
        access ?: Success(decision(request.requestId, request.deviceId)).also { calls += request }
    override suspend fun createChallenge(request: CreateChallengeRequest) = challenge.also { calls += request }
    override suspend fun registerDevice(request: RegisterDeviceRequest) = register.also { calls += request }
    override suspend fun successfulSupplierContact(request: SupplierContactRequest) =
        Success(decision(request.requestId, request.deviceId)).also { calls += request }
}

class LicenseRulesTest {
    private val api = FakeLicenseApi()
    private val id = FakeIdentity("dev")
    private val digest = SupplierIdentity.autopiterDigestHex("42")
    private fun check(identity: FakeIdentity = id) = LicenseAccessCheck(api, identity, Ids(), Base64Verifier)
    private fun gate(identity: FakeIdentity = id) = LicenseSearchGate(DeviceRegistration(api, identity), check(identity))
    private suspend fun thrown(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull()

    @Test
    fun searchGateAdmitsOnlyActiveAccessAndKeepsTheRefusalReason() = runBlocking {
        for (state in listOf(TRIAL_ACTIVE, LICENSE_ACTIVE)) { api.state = state; gate().requireSearchAccess() }
        assertEquals(b64(DeviceProof.payload("dev", "c1", "nonce")), (api.calls.last() as AccessCheckRequest).signatureBase64)
        val reasons = mutableListOf<String?>()
        for (state in listOf(NO_TRIAL, ACCESS_REQUIRED)) { api.state = state; reasons += thrown { gate().requireSearchAccess() }?.message }
        for (refusal in listOf(Rejected(403, "LICENSE_REQUIRED"), Rejected(429, null))) {
            api.access = refusal
            reasons += thrown { gate().requireSearchAccess() }?.message
        }
        assertEquals(listOf("Trial is not active. Connect a supplier first.", "Active RalleRel access is required.",
            "LICENSE_REQUIRED", "License server rejected access check (429)."), reasons)
        val cause = IOException("offline")
        api.challenge = CheckFailed(cause)
        assertSame(cause, thrown { gate().requireSearchAccess() })
        // A device whose registration is refused asks for no challenge.
        val calls = api.calls.size
        api.register = Rejected(403, "DEVICE_BLOCKED")
        assertEquals("DEVICE_BLOCKED", thrown { gate(FakeIdentity()).requireSearchAccess() }?.message)
        assertEquals(calls + 1, api.calls.size)
    }

    @Test
    fun decisionNotSignedForThisRequestIsRefusedByEveryCheck() = runBlocking {
        val contact = SupplierLicenseCoordinator(DeviceRegistration(api, id), LicenseSupplierContact(api, id, Ids(), Base64Verifier))
        assertTrue(check().check() is Success)
        assertTrue(contact.successfulContact("autopiter", digest) is Success)
        api.signedFor = "another-request"
        for (result in listOf(check().check(), contact.successfulContact("autopiter", digest))) {
            assertEquals("Invalid access decision signature", (result as CheckFailed).cause.message)
        }
        assertEquals("Invalid access decision signature", thrown { gate().requireSearchAccess() }?.message)
        // An uppercase digest is refused before any call; a refused challenge stops the contact unsigned.
        val calls = api.calls.size
        assertTrue(thrown { contact.successfulContact("autopiter", digest.uppercase()) } is IllegalArgumentException)
        api.challenge = Rejected(409, "BUSY")
        assertEquals(api.challenge, contact.successfulContact("autopiter", digest))
        assertEquals(calls + 1, api.calls.size)
    }

    @Test
    fun registrationBindsOnlyAnIdIssuedForThisPlatform() = runBlocking {
        assertEquals(Success(DeviceIdentity("old", DevicePlatform.ANDROID, "pk")), DeviceRegistration(api, FakeIdentity("old")).ensureRegistered())
        assertTrue(api.calls.isEmpty())
        val fresh = FakeIdentity()
        assertEquals("dev", (DeviceRegistration(api, fresh).ensureRegistered() as Success).value.deviceId)
        assertEquals("dev", fresh.deviceId)
        val other = FakeIdentity()
        api.register = Success(RegisterDeviceResponse("win", DevicePlatform.WINDOWS, "active"))
        assertTrue(thrown { DeviceRegistration(api, other).ensureRegistered() } is IllegalArgumentException)
        api.register = Rejected(403, null)
        assertEquals(api.register, DeviceRegistration(api, other).ensureRegistered())
        assertEquals(null, other.deviceId)
    }

    @Test
    fun managementCallsCarryAFreshProofAndVerifyOnlyDecisions() = runBlocking {
        val sent = mutableListOf<Any>()
        var reply: Any = Success(api.decision("req1", "dev"))
        val management = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LicenseManagementApi::class.java)) { _, _, args ->
            sent += args!![0]!!
            reply
        } as LicenseManagementApi
        val coordinator = LicenseManagementCoordinator(api, management, DeviceRegistration(api, id), id, Ids(), Base64Verifier)
        assertEquals(reply, coordinator.recoverByEmail(" A@b.ru ", " 123 ", transfer = true))
        val recovery = sent.last() as LicenseEmailRecoveryRequest
        assertEquals(listOf("A@b.ru", "123", "TRANSFER", b64(DeviceProof.payload("dev", "c1", "nonce"))),
            listOf(recovery.email, recovery.code, recovery.operation, recovery.signatureBase64))
        // The next call draws req2, so the decision signed for req1 no longer verifies.
        assertTrue(coordinator.activate("p1") is CheckFailed)
        // Payment calls are passed on unverified; the buyer email is trimmed and lowercased.
        reply = Success("paid")
        assertEquals(reply, coordinator.checkoutWebsite(" Buyer@Mail.RU "))
        assertEquals("buyer@mail.ru", (sent.last() as RobokassaCheckoutRequest).buyerEmail)
        val calls = sent.size
        api.register = Rejected(403, "DEVICE_BLOCKED")
        val unregistered = FakeIdentity()
        assertEquals(api.register, LicenseManagementCoordinator(api, management, DeviceRegistration(api, unregistered), unregistered, Ids(), Base64Verifier).activate("p1"))
        assertEquals(calls, sent.size)
    }

    @Test
    fun identityDigestsAndDecisionPayloadAreCanonical() {
        val euro = { keys: List<String> -> runCatching { SupplierIdentity.autoEuroDigestHex(keys) }.getOrNull() }
        assertEquals(euro(listOf(" k2", "k1", "k2", " ")), euro(listOf("k1", "k2")))
        assertNotEquals(euro(listOf("ab", "c")), euro(listOf("a", "bc")))
        assertEquals(null, euro(listOf(" ")))
        assertEquals(listOf(digest, null), listOf(" 42 ", "  ").map { runCatching { SupplierIdentity.autopiterDigestHex(it) }.getOrNull() })
        val response = SupplierContactResponse(TRIAL_ACTIVE, "t1", "a", "b", "now", "sig")
        assertEquals("rallerel-access-decision-v1\nrequestId=r\ndeviceId=d\naccessState=TRIAL_ACTIVE\ntrialId=t1\n" +
            "trialActivatedAt=a\ntrialExpiresAt=b\nserverTime=now", AccessDecision.payload("r", "d", response).decodeToString())
        for (bad in listOf(response.copy(trialId = "t1\ndeviceId=x"), response.copy(serverTime = ""))) {
            assertTrue(runCatching { AccessDecision.payload("r", "d", bad) }.isFailure)
        }
    }
}
