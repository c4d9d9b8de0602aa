/*
 * Builds the bytes an access decision signature covers: each value is checked, then written as
 * newline-separated key=value lines under a fixed header, tying a backend response to one request
 * and device.
 */
package ru.rallerel.core.license

object AccessDecision {
    /**
     * Header line that opens every payload, so changing it changes all the signed bytes.
     */
    private const val DOMAIN = "rallerel-access-decision-v1"

    fun payload(
        requestId: String,
        deviceId: String,
        response: SupplierContactResponse,
    ): ByteArray {
        // Rejecting CR and LF stops a value from adding extra key=value lines.
        requireField("requestId", requestId)
        requireField("deviceId", deviceId)
        requireField("accessState", response.accessState.name)
        requireField("trialId", response.trialId)
        requireField("trialActivatedAt", response.trialActivatedAt)
        requireField("trialExpiresAt", response.trialExpiresAt)
        requireField("serverTime", response.serverTime)

        return buildString {
            append(DOMAIN).append('\n')
            append("requestId=").append(requestId).append('\n')
            append("deviceId=").append(deviceId).append('\n')
            append("accessState=").append(response.accessState.name).append('\n')
            append("trialId=").append(response.trialId).append('\n')
            append("trialActivatedAt=").append(response.trialActivatedAt).append('\n')
            append("trialExpiresAt=").append(response.trialExpiresAt).append('\n')
            // The last line has no trailing newline, and the bytes must match the signed order and
            // format exactly.
            append("serverTime=").append(response.serverTime)
        }.encodeToByteArray()
    }

    private fun requireField(name: String, value: String) {
        require(value.isNotEmpty() && '\r' !in value && '\n' !in value) {
            "$name must not be empty or contain CR/LF"
        }
    }
}
