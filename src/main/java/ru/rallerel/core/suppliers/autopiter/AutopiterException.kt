/*
 * Lists the failures the Autopiter SOAP adapter can raise as a sealed hierarchy, so callers can
 * match them exhaustively. Each message is fixed text with no credentials in it.
 */
package ru.rallerel.core.suppliers.autopiter

/**
 * Исключение SOAP-адаптера не содержит пароль и не включает тело авторизации.
 */
sealed class AutopiterException(message: String) : Exception(message) {
    data object MissingCredentials : AutopiterException("Не указаны User ID или пароль Autopiter.")
    data object InvalidHTTPResponse : AutopiterException("Autopiter вернул некорректный HTTP-ответ.")
    /**
     * Only the numeric status code is kept, so the message carries no response body.
     */
    data class HTTPStatus(val statusCode: Int) : AutopiterException("Autopiter вернул HTTP $statusCode.")
    data object AuthorizationRejected : AutopiterException("Autopiter отклонил авторизацию.")
    /**
     * Differs from AuthorizationRejected: here authorization was accepted, but no AuthCoocies
     * value came back.
     */
    data object MissingAuthorizationCookie : AutopiterException("Autopiter подтвердил авторизацию, но не вернул AuthCoocies.")
    data class InvalidSOAPResponse(val operation: String) : AutopiterException("Некорректный SOAP-ответ Autopiter: $operation.")
}
