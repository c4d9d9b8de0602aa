/*
 * Identifies recorded feedback by id and status. Its creation time may be null.
 */
package ru.rallerel.core.feedback

data class FeedbackReceipt(
    val id: String,
    val status: String,
    val createdAtEpochMillis: Long?,
)
