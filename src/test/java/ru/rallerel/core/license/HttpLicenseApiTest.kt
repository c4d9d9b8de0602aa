/*
 * Tests HttpLicenseApi through a mock engine. Each call is a JSON POST to a path under the base
 * URL given at construction, and each outcome comes back as a LicenseApiResult value instead of
 * being thrown. A success body decodes to Success even with unknown fields. An error status
 * becomes Rejected with the status, plus the error code and current device id when the body has
 * them. A transport exception or a body missing a required field becomes CheckFailed. One test
 * drives LicenseManagementCoordinator over the same API to show that a refusal passes through
 * unchanged.
 */
package ru.rallerel.core.license

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpLicenseApiTest {
    private fun api(handler: MockRequestHandler) =
        HttpLicenseApi(HttpClient(MockEngine(handler)), "https://api.vendor.example")

    @Test
    fun successDecodesReplyToJsonPostedOnItsPath() = runBlocking {
        val result = api { request ->
            assertEquals(HttpMethod.Post, request.method)
            assertEquals("https://api.vendor.example/api/v1/devices/register", request.url.toString())
            val body = request.body as TextContent
            assertEquals(ContentType.Application.Json, body.contentType.withoutParameters())
            // The request must serialize to exactly this compact text, with the platform enum
            // written by name.
            assertEquals("""{"platform":"ANDROID","publicKeySpkiBase64":"KEY"}""", body.text)
            // The status "ACTIVE" stays a plain string, and the unknown extra field must not break
            // decoding.
            respond("""{"deviceId":"d1","platform":"ANDROID","status":"ACTIVE","extra":1}""")
        }.registerDevice(RegisterDeviceRequest(DevicePlatform.ANDROID, "KEY"))

        assertEquals(LicenseApiResult.Success(RegisterDeviceResponse("d1", DevicePlatform.ANDROID, "ACTIVE")), result)
    }

    @Test
    fun coordinatorActionEndsInServerRefusalWithCurrentDevice() = runBlocking {
        val paths = mutableListOf<String>()
        val api = api { request ->
            paths += request.url.encodedPath
            // Only the challenge path succeeds; every other path answers 403 with an error code
            // and currentDeviceId.
            if (request.url.encodedPath.endsWith("/challenge")) {
                respond("""{"challengeId":"c1","challenge":"x"}""")
            } else {
                respond("""{"error":"LICENSE_REQUIRED","currentDeviceId":"d0"}""", HttpStatusCode.Forbidden)
            }
        }
        // identity() already returns device d1, so no registration request is needed.
        val identity = object : DeviceIdentityProvider {
            override val platform = DevicePlatform.ANDROID
            override suspend fun identity() = DeviceIdentity("d1", platform, "KEY")
            override suspend fun bindDeviceId(deviceId: String) = Unit
            override suspend fun publicKeySpkiBase64() = "KEY"
            override suspend fun sign(payload: ByteArray) = "SIG"
        }
        // The same API object serves as both the LicenseApi and the management API.
        val coordinator = LicenseManagementCoordinator(
            api, api, DeviceRegistration(api, identity), identity,
            object : RequestIdProvider { override fun newRequestId() = "r1" },
            object : AccessDecisionVerifier { override fun verify(payload: ByteArray, signatureBase64: String) = true },
        )

        // The 403 from activate comes back as Rejected carrying status, code and d0.
        assertEquals(LicenseApiResult.Rejected(403, "LICENSE_REQUIRED", "d0"), coordinator.activate("p1"))
        // Activation fetches a challenge first and then posts to activate; no register path
        // appears.
        assertEquals(listOf("/api/v1/devices/challenge", "/api/v1/licenses/activate"), paths)
    }

    @Test
    fun refusalWithoutErrorBodyKeepsStatusOnly() = runBlocking {
        val result = api { respond("<html>Bad gateway</html>", HttpStatusCode.BadGateway) }
            .createChallenge(CreateChallengeRequest("d1"))

        // An HTML error body gives Rejected with only the status; code and device id stay null.
        assertEquals(LicenseApiResult.Rejected(502, null, null), result)
    }

    @Test
    fun transportAndDecodingFailuresBecomeCheckFailed() = runBlocking {
        // An IOException from the engine becomes the cause inside CheckFailed.
        val offline = api { throw IOException("offline") }.createChallenge(CreateChallengeRequest("d1"))
        // A success body missing the challenge field fails to decode and also becomes CheckFailed.
        val garbled = api { respond("""{"challengeId":"c1"}""") }.createChallenge(CreateChallengeRequest("d1"))

        assertTrue((offline as LicenseApiResult.CheckFailed).cause is IOException)
        assertTrue(garbled is LicenseApiResult.CheckFailed)
    }
}
