/*
 * A sealed hierarchy of TradeSoft errors, so a when over them can cover every case.
 */
package ru.rallerel.core.suppliers.tradesoft

sealed class TradeSoftException(message: String) : Exception(message) {
    /**
     * Passes detail itself through as the exception message.
     */
    data class API(val detail: String) : TradeSoftException(detail)
    data class HttpStatus(val status: Int) : TradeSoftException("TradeSoft вернул HTTP $status.")
    data object MissingCredentials : TradeSoftException("Не указаны данные TradeSoft / Автолиги.")
}
