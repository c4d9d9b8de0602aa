/*
 * A sealed set of AutoEuro failures, so a `when` over them can be exhaustive. Each builds its
 * Russian user-facing message from its fields: objects cover fixed cases, and data classes carry a
 * status code or the API's text.
 */
package ru.rallerel.core.suppliers.autoeuro

sealed class AutoEuroAPIException(message: String) : Exception(message) {
    data object MissingAPIKey : AutoEuroAPIException("API-key AutoEuro не настроен.")
    data class HttpStatus(val statusCode: Int) : AutoEuroAPIException("AutoEuro вернул HTTP $statusCode.")
    data class API(val apiMessage: String) : AutoEuroAPIException("Ошибка AutoEuro: $apiMessage")
    data object BrandNotFound : AutoEuroAPIException("Для этого артикула AutoEuro не найден бренд.")
    data object ChelyabinskNotFound : AutoEuroAPIException("В AutoEuro не найдена точка доставки в Челябинске.")
}
