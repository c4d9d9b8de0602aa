/*
 * Gives the current wall-clock time in epoch milliseconds when invoked.
 */
package ru.rallerel.android

private object AutoligaTimeProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
