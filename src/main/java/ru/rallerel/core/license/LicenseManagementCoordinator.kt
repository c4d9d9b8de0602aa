/*
 * Runs the license purchase, activation, restore, transfer and email recovery calls against the
 * management API. Every call except the two email code requests goes through withProof, which gets
 * the device id, fetches a new challenge, signs it and hands the resulting AccessCheckRequest to
 * the request builder. Calls that return a SupplierContactResponse are then passed through
 * verifyDecision, which checks the server's decision signature against that same request and
 * device id. Inside withProof, failed registration, failed challenge creation and thrown
 * exceptions all come back as result values, and only cancellation is rethrown.
 */
package ru.rallerel.core.license

import java.util.concurrent.CancellationException

class LicenseManagementCoordinator internal constructor(
    private val api: LicenseApi,
    private val managementApi: LicenseManagementApi,
    private val registration: DeviceRegistration,
    private val identityProvider: DeviceIdentityProvider,
    private val requestIds: RequestIdProvider,
    private val verifier: AccessDecisionVerifier,
) {
    /**
     * Sends only the trimmed address, without registering the device or fetching a challenge.
     */
    suspend fun requestEmailCode(email: String): LicenseApiResult<LicenseEmailCodeResponse> =
        managementApi.requestEmailRecoveryCode(LicenseEmailCodeRequest(email.trim()))

    /**
     * Boolean form of email recovery: true sends the operation string TRANSFER and false sends
     * RESTORE, and the email and code are trimmed before sending.
     */
    suspend fun recoverByEmail(
        email: String,
        code: String,
        transfer: Boolean,
    ): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        val result = managementApi.confirmEmailRecovery(
            LicenseEmailRecoveryRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                email = email.trim(),
                code = code.trim(),
                operation = if (transfer) "TRANSFER" else "RESTORE",
            ),
        )
        // The server decision is accepted only if its signature matches this call's request and
        // device ids; otherwise the result becomes CheckFailed.
        result.verifyDecision(proof)
    }
    /**
     * Calls the same management API method as requestEmailCode, but with the
     * EmailRecoveryCodeRequest type and its response.
     */
    suspend fun requestEmailRecoveryCode(email: String): LicenseApiResult<EmailRecoveryCodeResponse> =
        managementApi.requestEmailRecoveryCode(EmailRecoveryCodeRequest(email.trim()))

    /**
     * Typed variant of the boolean overload: the caller passes the EmailRecoveryOperation directly
     * instead of a flag.
     */
    suspend fun recoverByEmail(
        email: String,
        code: String,
        operation: EmailRecoveryOperation,
    ): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        val result = managementApi.confirmEmailRecovery(
            EmailRecoveryConfirmationRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                email = email.trim(),
                code = code.trim(),
                operation = operation,
            ),
        )
        result.verifyDecision(proof)
    }

    /**
     * The buyer email is trimmed and lowercased, so surrounding spaces and letter case do not
     * change the request. The checkout response is returned without any decision signature check.
     */
    suspend fun checkoutWebsite(buyerEmail: String): LicenseApiResult<RobokassaCheckoutResponse> = withProof { proof ->
        managementApi.createRobokassaCheckout(
            RobokassaCheckoutRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                buyerEmail = buyerEmail.trim().lowercase(),
            ),
        )
    }

    /**
     * transactionId is passed through untrimmed, unlike the email fields.
     */
    suspend fun websitePaymentStatus(transactionId: String): LicenseApiResult<RobokassaPaymentStatusResponse> = withProof { proof ->
        managementApi.robokassaPaymentStatus(
            RobokassaPaymentStatusRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                transactionId = transactionId,
            ),
        )
    }

    /**
     * Returns the confirmation as the server sent it; only the SupplierContactResponse calls go
     * through verifyDecision.
     */
    suspend fun confirm(channel: PurchaseChannel, transactionId: String): LicenseApiResult<PurchaseConfirmationResponse> = withProof { proof ->
        managementApi.confirmPurchase(
            PurchaseConfirmationRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                channel = channel,
                transactionId = transactionId,
            ),
        )
    }

    suspend fun activate(purchaseId: String): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        managementApi.activateLicense(
            LicenseActivationRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                purchaseId = purchaseId,
            ),
        ).verifyDecision(proof)
    }

    suspend fun restore(
        channel: PurchaseChannel,
        transactionId: String,
        supplierId: String,
        identityDigestHex: String,
    ): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        managementApi.restoreLicense(
            LicenseRecoveryRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                channel = channel,
                transactionId = transactionId,
                supplierId = supplierId,
                identityDigestHex = identityDigestHex,
            ),
        ).verifyDecision(proof)
    }

    /**
     * Adds fromDeviceId to the restore fields, while deviceId in the proof is this device's
     * registered id, so the request names both devices.
     */
    suspend fun transfer(
        channel: PurchaseChannel,
        transactionId: String,
        supplierId: String,
        identityDigestHex: String,
        fromDeviceId: String,
    ): LicenseApiResult<SupplierContactResponse> = withProof { proof ->
        managementApi.transferDevice(
            DeviceTransferRequest(
                requestId = proof.requestId,
                deviceId = proof.deviceId,
                challengeId = proof.challengeId,
                challenge = proof.challenge,
                signatureBase64 = proof.signatureBase64,
                channel = channel,
                transactionId = transactionId,
                supplierId = supplierId,
                identityDigestHex = identityDigestHex,
                fromDeviceId = fromDeviceId,
            ),
        ).verifyDecision(proof)
    }

    private fun LicenseApiResult<SupplierContactResponse>.verifyDecision(
        proof: AccessCheckRequest,
    ): LicenseApiResult<SupplierContactResponse> {
        // Rejected and CheckFailed pass through unchanged, because only a success carries a
        // decision to check.
        if (this !is LicenseApiResult.Success) {
            return this
        }

        // The verified payload is built from the proof's requestId and deviceId plus the response.
        // A decision issued for another request or device therefore fails the check even if its
        // signature is genuine.
        val isValid = verifier.verify(
            payload = AccessDecision.payload(proof.requestId, proof.deviceId, value),
            signatureBase64 = value.decisionSignatureBase64,
        )
        return if (isValid) {
            this
        } else {
            // A bad signature turns a success into CheckFailed, so callers never receive the
            // unverified response.
            LicenseApiResult.CheckFailed(
                cause = IllegalStateException("Invalid access decision signature"),
            )
        }
    }

    /** Registers the device, signs a fresh server challenge and passes the resulting proof to [action]. */
    private suspend fun <T> withProof(
        action: suspend (AccessCheckRequest) -> LicenseApiResult<T>,
    ): LicenseApiResult<T> = try {
        // Registration failures end withProof early and are returned as they are; the return exits
        // the whole function, not just the when.
        val deviceId = when (val registered = registration.ensureRegistered()) {
            is LicenseApiResult.Rejected -> return registered
            is LicenseApiResult.CheckFailed -> return registered
            is LicenseApiResult.Success -> registered.value.deviceId
        }
        // A new challenge is requested on every call, so each proof is tied to a single server
        // challenge.
        val challenge = when (val response = api.createChallenge(CreateChallengeRequest(deviceId))) {
            is LicenseApiResult.Rejected -> return response
            is LicenseApiResult.CheckFailed -> return response
            is LicenseApiResult.Success -> response.value
        }
        val requestId = requestIds.newRequestId()
        // The device signature covers only deviceId, challengeId and challenge. The requestId is
        // not part of it and is bound later through the decision check.
        val proof = identityProvider.sign(DeviceProof.payload(deviceId, challenge.challengeId, challenge.challenge))
        action(
            AccessCheckRequest(
                requestId = requestId,
                deviceId = deviceId,
                challengeId = challenge.challengeId,
                challenge = challenge.challenge,
                signatureBase64 = proof,
            ),
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops; the catch-all below would
        // otherwise turn it into CheckFailed.
        throw e
    } catch (e: Throwable) {
        // Any other exception from registration, the challenge, signing or the action itself
        // becomes CheckFailed, so these methods report errors as values instead of throwing.
        LicenseApiResult.CheckFailed(cause = e)
    }
}
