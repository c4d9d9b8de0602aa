/*
 * Collects bytes in a growable list and returns them as one array, optionally putting a length
 * before each chunk.
 */
package ru.rallerel.core.license

internal class ByteAccumulator {
    private val bytes = mutableListOf<Byte>()

    fun append(value: ByteArray): ByteAccumulator {
        value.forEach { bytes += it }
        return this
    }

    fun appendLengthPrefixed(value: ByteArray): ByteAccumulator {
        require(value.size >= 0)
        // The size is written as four big-endian bytes, so a size of 300 gives 00 00 01 2C.
        bytes += ((value.size ushr 24) and 0xFF).toByte()
        bytes += ((value.size ushr 16) and 0xFF).toByte()
        bytes += ((value.size ushr 8) and 0xFF).toByte()
        bytes += (value.size and 0xFF).toByte()
        return append(value)
    }

    fun toByteArray(): ByteArray = bytes.toByteArray()
}
