/*
 * Contract for producing a new request id string on each call.
 */
package ru.rallerel.core.license

interface RequestIdProvider {
    fun newRequestId(): String
}
