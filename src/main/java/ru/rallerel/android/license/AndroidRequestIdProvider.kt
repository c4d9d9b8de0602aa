/*
 * Gives each licence request a fresh random UUID string as its id.
 */
package ru.rallerel.android.license

import java.util.UUID
import ru.rallerel.core.license.RequestIdProvider

class AndroidRequestIdProvider : RequestIdProvider {
    override fun newRequestId(): String = UUID.randomUUID().toString()
}
