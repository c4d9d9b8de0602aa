/*
 * Builds the byte payload that binds a device id to a challenge: a fixed domain line followed by
 * key=value lines, encoded as UTF-8.
 */
package ru.rallerel.core.license

object DeviceProof {
    private const val Domain = "rallerel-device-proof-v1"

    fun payload(deviceId: String, challengeId: String, challenge: String): ByteArray {
        requireField("deviceId", deviceId)
        requireField("challengeId", challengeId)
        requireField("challenge", challenge)
        // For example, deviceId "d1", challengeId "c1" and challenge "x" give four lines ending in
        // "challenge=x".
        return "$Domain\ndeviceId=$deviceId\nchallengeId=$challengeId\nchallenge=$challenge".encodeToByteArray()
    }

    /**
     * Rejecting CR and LF stops a value from adding a line that looks like another field.
     */
    private fun requireField(name: String, value: String) {
        require(value.isNotEmpty()) { "$name must not be empty" }
        require('\r' !in value && '\n' !in value) { "$name must not contain CR or LF" }
    }
}
