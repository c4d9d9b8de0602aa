/*
 * Checks license access for the registered device in two server calls: it gets a challenge, signs
 * it with the device key, sends the signed proof with a fresh request id, then verifies the
 * server's signed decision before returning it. A Rejected or CheckFailed result from either call
 * is returned unchanged. A Success whose decision signature fails verification becomes
 * CheckFailed.
 */
package ru.rallerel.core.license

class LicenseAccessCheck(
    private val licenseApi: LicenseApi,
    private val deviceIdentityProvider: DeviceIdentityProvider,
    private val requestIdProvider: RequestIdProvider,
    private val accessDecisionVerifier: AccessDecisionVerifier,
) {
    suspend fun check(): LicenseApiResult<SupplierContactResponse> {
        // A missing identity throws instead of producing CheckFailed, so callers must handle the
        // exception themselves.
        val identity = deviceIdentityProvider.identity() ?: throw IllegalArgumentException("Device identity is not registered")
        val requestId = requestIdProvider.newRequestId()
        // The request id goes into the decision payload checked below, so a blank one is refused
        // with IllegalArgumentException before any network call.
        require(requestId.isNotBlank()) { "requestId must not be blank" }

        // Non-success results return early, and only a Success continues to the signing step.
        val challenge = when (val result = licenseApi.createChallenge(CreateChallengeRequest(identity.deviceId))) {
            is LicenseApiResult.Success -> result.value
            is LicenseApiResult.Rejected, is LicenseApiResult.CheckFailed -> return result
        }

        // Prove possession of the device key by signing the server challenge.
        val payload = DeviceProof.payload(
            deviceId = identity.deviceId,
            challengeId = challenge.challengeId,
            challenge = challenge.challenge,
        )
        val signature = deviceIdentityProvider.sign(payload)
        return when (
            val result = licenseApi.checkAccess(
                AccessCheckRequest(
                    requestId = requestId,
                    deviceId = identity.deviceId,
                    challengeId = challenge.challengeId,
                    challenge = challenge.challenge,
                    signatureBase64 = signature,
                ),
            )
        ) {
            is LicenseApiResult.Success -> {
                val accessResponse = result.value
                // The server's decision must be signed over this request and device.
                val decisionPayload = AccessDecision.payload(
                    requestId = requestId,
                    deviceId = identity.deviceId,
                    response = accessResponse,
                )
                // The payload includes this requestId and deviceId, so a decision signed for
                // another request or device does not match it.
                if (!accessDecisionVerifier.verify(decisionPayload, accessResponse.decisionSignatureBase64)) {
                    LicenseApiResult.CheckFailed(IllegalStateException("Invalid access decision signature"))
                } else {
                    // The verified Success is passed through as received.
                    result
                }
            }
            is LicenseApiResult.Rejected, is LicenseApiResult.CheckFailed -> result
        }
    }
}
