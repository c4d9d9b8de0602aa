/*
 * Runs a developer sign-in by emailed code on Android and turns every outcome into a Russian
 * status message for the user. requestCode asks the server to mail a code. confirmCode then
 * registers the device, gets a server challenge, signs it, and posts the email, code and signed
 * challenge together. Only after that confirm reply is accepted does it query the license access
 * check. Both server calls share one helper that decides acceptance from the status and the body
 * together.
 */
package ru.rallerel.android.license

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import org.json.JSONObject
import ru.rallerel.core.license.CreateChallengeRequest
import ru.rallerel.core.license.DeviceIdentityProvider
import ru.rallerel.core.license.DeviceProof
import ru.rallerel.core.license.DeviceRegistration
import ru.rallerel.core.license.LicenseAccessCheck
import ru.rallerel.core.license.LicenseAccessState
import ru.rallerel.core.license.LicenseApi
import ru.rallerel.core.license.LicenseApiResult

class AndroidDeveloperLogin(
    private val httpClient: HttpClient,
    private val licenseApi: LicenseApi,
    private val deviceRegistration: DeviceRegistration,
    private val deviceIdentityProvider: DeviceIdentityProvider,
    private val accessCheck: LicenseAccessCheck,
) {
    suspend fun requestCode(email: String): String {
        val clean = email.trim()
        if (!clean.looksLikeEmail()) return "Введите корректный адрес почты разработчика."
        val response = post("/api/v1/developer/auth/code", JSONObject().put("email", clean))
        // This text does not confirm the address exists; it is shown whenever the server accepts
        // the request.
        return if (response.accepted) {
            "Если адрес зарегистрирован как разработчик, код придёт на почту. Он действует 10 минут."
        } else {
            "Не удалось запросить код: ${response.reason.reasonMessage()}"
        }
    }

    suspend fun confirmCode(email: String, code: String): String {
        val clean = email.trim()
        if (!clean.looksLikeEmail()) return "Введите корректный адрес почты разработчика."
        // Requires exactly six ASCII digits, so "12345" or "12 3456" is refused before any network
        // call.
        if (!code.matches(Regex("^[0-9]{6}$"))) return "Введите шестизначный код из письма."
        // Registration comes first because its device id is needed for both the challenge request
        // and the confirm body.
        val identity = when (val result = deviceRegistration.ensureRegistered()) {
            is LicenseApiResult.Success -> result.value
            is LicenseApiResult.Rejected -> return "Регистрация устройства отклонена сервером."
            is LicenseApiResult.CheckFailed -> return "Не удалось зарегистрировать устройство."
        }
        val challenge = when (val result = licenseApi.createChallenge(CreateChallengeRequest(identity.deviceId))) {
            is LicenseApiResult.Success -> result.value
            is LicenseApiResult.Rejected -> return "Сервер отказал в проверке устройства."
            is LicenseApiResult.CheckFailed -> return "Ошибка соединения при проверке устройства."
        }
        // The device proves possession of its key by signing the server challenge.
        val signature = deviceIdentityProvider.sign(
            DeviceProof.payload(identity.deviceId, challenge.challengeId, challenge.challenge)
        )
        // The challengeId and challenge are sent back unchanged so the server can match the
        // signature to the challenge it issued.
        val body = JSONObject()
            .put("email", clean)
            .put("code", code)
            .put("deviceId", identity.deviceId)
            .put("challengeId", challenge.challengeId)
            .put("challenge", challenge.challenge)
            .put("signatureBase64", signature)
        val response = post("/api/v1/developer/auth/confirm", body)
        if (!response.accepted) {
            return "Вход не подтверждён: ${response.reason.reasonMessage()}"
        }
        // Only LICENSE_ACTIVE is reported as opened search; any other state gives the message that
        // access is not yet granted.
        return when (val access = accessCheck.check()) {
            is LicenseApiResult.Success -> if (access.value.accessState == LicenseAccessState.LICENSE_ACTIVE) {
                "Доступ разработчика для Android подтверждён. Поиск открыт."
            } else {
                "Вход подтверждён, но сервер пока не предоставил доступ к поиску."
            }
            is LicenseApiResult.Rejected -> "Вход подтверждён, проверка права доступа отклонена сервером."
            is LicenseApiResult.CheckFailed -> "Вход подтверждён, но не удалось проверить подписанное право доступа."
        }
    }

    private suspend fun post(path: String, body: JSONObject): Reply {
        val response = httpClient.post("https://api.licensing.example$path") {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        // The body is parsed as JSON whatever the status; a body that is not a JSON object makes
        // this constructor throw out of the calling method.
        val json = JSONObject(response.bodyAsText())
        return Reply(
            accepted = response.status.value in 200..299 && json.optBoolean("accepted", false),
            reason = json.optString("reason").takeIf { it.isNotBlank() },
        )
    }

    /**
     * The length bound 3..320 is inclusive, and whitespace anywhere fails the check.
     */
    private fun String.looksLikeEmail(): Boolean =
        length in 3..320 && contains("@") && substringAfter("@").contains(".") && none { it.isWhitespace() }

    /**
     * Both null and unrecognised reason codes fall through to the final generic branch.
     */
    private fun String?.reasonMessage(): String = when (this) {
        "INVALID_CODE" -> "неверный или просроченный код."
        "ACCESS_DENIED" -> "нет прав на Android для этой учётной записи."
        "INVALID_DEVICE_PROOF" -> "не пройдена проверка Android-устройства."
        "SERVICE_UNAVAILABLE" -> "сервер временно недоступен."
        else -> "проверьте соединение и повторите попытку."
    }

    /**
     * Carries the combined acceptance decision and the optional server reason code from post back
     * to its two callers.
     */
    private data class Reply(val accepted: Boolean, val reason: String?)
}
