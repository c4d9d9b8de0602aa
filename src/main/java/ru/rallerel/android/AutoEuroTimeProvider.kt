/*
 * Gives the current wall-clock time in epoch milliseconds when invoked.
 */
package ru.rallerel.android

private object AutoEuroTimeProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
