/*
 * Declares why draft building can fail. Each case is an IllegalArgumentException, and the three
 * per-item cases carry the item's article, which also appears in the Russian message.
 */
package ru.rallerel.core.orders.autoeuro

sealed class AutoEuroOrderDraftException(message: String) : IllegalArgumentException(message) {
    data object EmptyCart : AutoEuroOrderDraftException("Корзина AutoEuro пуста.")
    data class MissingOfferKey(val article: String) : AutoEuroOrderDraftException("Для позиции $article отсутствует настоящий offer_key AutoEuro.")
    data class InvalidQuantity(val article: String) : AutoEuroOrderDraftException("Некорректное количество для позиции $article.")
    data class InvalidPrice(val article: String) : AutoEuroOrderDraftException("Некорректная цена для позиции $article.")
}
