package ru.rallerel.core.license

import java.security.MessageDigest

/**
 * A fresh MessageDigest per call, so concurrent callers never share digest state.
 */
internal object Sha256 {
    fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
