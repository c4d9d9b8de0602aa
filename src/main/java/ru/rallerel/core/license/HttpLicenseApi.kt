package ru.rallerel.core.license

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

private val licenseJson: Json = Json {
    // Unknown response fields are skipped instead of failing decoding.
    ignoreUnknownKeys = true
}

/**
 * Every call is a POST of a JSON body to one path under [baseUrl]; the server alone decides
 * access, nothing here grants it.
 */
class HttpLicenseApi(
    private val httpClient: HttpClient,
    private val baseUrl: String,
) : LicenseApi, LicenseManagementApi {

    override suspend fun checkAccess(request: AccessCheckRequest): LicenseApiResult<SupplierContactResponse> =
        post("/api/v1/access/check", request)

    override suspend fun createChallenge(request: CreateChallengeRequest): LicenseApiResult<CreateChallengeResponse> =
        post("/api/v1/devices/challenge", request)

    override suspend fun registerDevice(request: RegisterDeviceRequest): LicenseApiResult<RegisterDeviceResponse> =
        post("/api/v1/devices/register", request)

    override suspend fun successfulSupplierContact(request: SupplierContactRequest): LicenseApiResult<SupplierContactResponse> =
        post("/api/v1/supplier-contact", request)

    override suspend fun confirmPurchase(request: PurchaseConfirmationRequest): LicenseApiResult<PurchaseConfirmationResponse> =
        post("/api/v1/purchases/confirm", request)

    override suspend fun createRobokassaCheckout(request: RobokassaCheckoutRequest): LicenseApiResult<RobokassaCheckoutResponse> =
        post("/api/v1/robokassa/checkout", request)

    override suspend fun robokassaPaymentStatus(request: RobokassaPaymentStatusRequest): LicenseApiResult<RobokassaPaymentStatusResponse> =
        post("/api/v1/robokassa/status", request)

    override suspend fun activateLicense(request: LicenseActivationRequest): LicenseApiResult<SupplierContactResponse> =
        post("/api/v1/licenses/activate", request)

    override suspend fun restoreLicense(request: LicenseRecoveryRequest): LicenseApiResult<SupplierContactResponse> =
        post("/api/v1/licenses/restore", request)

    override suspend fun transferDevice(request: DeviceTransferRequest): LicenseApiResult<SupplierContactResponse> =
        post("/api/v1/devices/transfer", request)

    // Both code-request bodies are {"email": ...} and both answers {"accepted": ...}, so they share
    // one path.
    override suspend fun requestEmailRecoveryCode(request: EmailRecoveryCodeRequest): LicenseApiResult<EmailRecoveryCodeResponse> =
        post("/api/v1/email-recovery/code", request)

    override suspend fun requestEmailRecoveryCode(request: LicenseEmailCodeRequest): LicenseApiResult<LicenseEmailCodeResponse> =
        post("/api/v1/email-recovery/code", request)

    // Both confirmation bodies carry the same keys; the operation travels as "RESTORE"/"TRANSFER".
    override suspend fun confirmEmailRecovery(request: EmailRecoveryConfirmationRequest): LicenseApiResult<SupplierContactResponse> =
        post("/api/v1/email-recovery/confirm", request)

    override suspend fun confirmEmailRecovery(request: LicenseEmailRecoveryRequest): LicenseApiResult<SupplierContactResponse> =
        post("/api/v1/email-recovery/confirm", request)

    /**
     * 2xx decodes into Success; any other status becomes Rejected with the ErrorResponse fields
     * when the body holds one; transport or decoding failures become CheckFailed.
     */
    private suspend inline fun <reified Req, reified Res> post(path: String, request: Req): LicenseApiResult<Res> =
        try {
            val response = httpClient.post(baseUrl + path) {
                contentType(ContentType.Application.Json)
                setBody(licenseJson.encodeToString(request))
            }
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                LicenseApiResult.Success(licenseJson.decodeFromString<Res>(body))
            } else {
                // A body that is not an ErrorResponse still yields Rejected, with null fields.
                val error = runCatching { licenseJson.decodeFromString<ErrorResponse>(body) }.getOrNull()
                LicenseApiResult.Rejected(response.status.value, error?.error, error?.currentDeviceId)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of becoming CheckFailed.
            throw e
        } catch (e: Throwable) {
            LicenseApiResult.CheckFailed(e)
        }
}
