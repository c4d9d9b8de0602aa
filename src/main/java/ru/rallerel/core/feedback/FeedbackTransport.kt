/*
 * Contract for sending a FeedbackDraft, suspending until a FeedbackReceipt is returned.
 */
package ru.rallerel.core.feedback

interface FeedbackTransport {
    suspend fun submit(feedback: FeedbackDraft): FeedbackReceipt
}
