package ru.rallerel.core.license

/**
 * Проверяет, что ответ backend на supplier contact request действительно
 * подписан серверным ключом доступа.
 */
interface AccessDecisionVerifier {
    /**
     * Returns true only when signatureBase64 is a valid signature over exactly these payload
     * bytes.
     */
    fun verify(payload: ByteArray, signatureBase64: String): Boolean
}
