/*
 * Reports a successful supplier contact through a challenge-response exchange. Inputs are checked,
 * a server challenge is fetched for the registered device and signed, and the signed contact
 * request is sent. A successful reply is passed on only if its access decision signature verifies.
 */
package ru.rallerel.core.license

class LicenseSupplierContact(
    private val licenseApi: LicenseApi,
    private val deviceIdentityProvider: DeviceIdentityProvider,
    private val requestIdProvider: RequestIdProvider,
    private val accessDecisionVerifier: AccessDecisionVerifier,
) {
    suspend fun successfulContact(
        supplierId: String,
        identityDigestHex: String,
    ): LicenseApiResult<SupplierContactResponse> {
        require(supplierId.isNotBlank()) { "supplierId must not be blank" }
        // Accepts exactly 64 lowercase hex characters, the length of a SHA-256 digest, so
        // uppercase digits fail here.
        require(identityDigestHex.length == 64 && identityDigestHex.all { it in '0'..'9' || it in 'a'..'f' }) {
            "identityDigestHex must be lowercase SHA-256 hex"
        }
        // A missing identity throws IllegalArgumentException rather than returning a failed
        // result.
        val identity = requireNotNull(deviceIdentityProvider.identity()) {
            "Device identity is not registered"
        }
        val requestId = requestIdProvider.newRequestId()
        require(requestId.isNotBlank()) { "requestId must not be blank" }

        val challenge = licenseApi.createChallenge(CreateChallengeRequest(identity.deviceId))
        // A rejected or failed challenge returns early, so no signing or contact call happens.
        val value = when (challenge) {
            is LicenseApiResult.Success -> challenge.value
            is LicenseApiResult.Rejected -> return challenge
            is LicenseApiResult.CheckFailed -> return challenge
        }
        // The signed payload binds the device, challenge id and challenge text, which are also
        // sent alongside the signature in the request.
        val signature = deviceIdentityProvider.sign(
            DeviceProof.payload(
                deviceId = identity.deviceId,
                challengeId = value.challengeId,
                challenge = value.challenge,
            ),
        )
        return when (
            val result = licenseApi.successfulSupplierContact(
                SupplierContactRequest(
                    requestId = requestId,
                    deviceId = identity.deviceId,
                    challengeId = value.challengeId,
                    challenge = value.challenge,
                    signatureBase64 = signature,
                    supplierId = supplierId,
                    identityDigestHex = identityDigestHex,
                ),
            )
        ) {
            is LicenseApiResult.Success -> {
                // The decision payload ties the server response to this call's requestId and
                // deviceId.
                val payload = AccessDecision.payload(
                    requestId = requestId,
                    deviceId = identity.deviceId,
                    response = result.value,
                )
                if (accessDecisionVerifier.verify(payload, result.value.decisionSignatureBase64)) {
                    result
                } else {
                    // A reply whose signature fails verification becomes CheckFailed, not
                    // Rejected.
                    LicenseApiResult.CheckFailed(IllegalStateException("Invalid access decision signature"))
                }
            }
            is LicenseApiResult.Rejected -> result
            is LicenseApiResult.CheckFailed -> result
        }
    }
}
