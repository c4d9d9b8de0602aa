/*
 * Feedback kinds, each pairing a lowercase raw value with a Russian title shown to the user.
 */
package ru.rallerel.core.feedback

enum class FeedbackCategory(
    val rawValue: String,
    val title: String,
) {
    Improvement("improvement", "Предложить улучшение"),

    Bug("bug", "Сообщить об ошибке"),

    Supplier("supplier", "Предложить нового поставщика"),

    Other("other", "Другое"),
}
