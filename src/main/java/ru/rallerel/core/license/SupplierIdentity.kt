/*
 * Turns supplier account identifiers into a lowercase hex digest: each supplier function
 * normalizes its input into canonical bytes, then digestHex frames them after a fixed domain
 * string and the supplier name and hashes them. Blank input fails require.
 */
package ru.rallerel.core.license

object SupplierIdentity {
    private const val DomainSeparator = "rallerel-supplier-identity-v1"

    fun autoEuroDigestHex(payerKeys: Iterable<String>): String {
        // Trimming, dropping blanks, deduplicating and sorting keep the digest independent of key
        // order and repeats: [" b", "a", "b", ""] becomes ["a", "b"].
        val normalizedKeys = payerKeys
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()
        require(normalizedKeys.isNotEmpty()) { "AutoEuro supplier identity requires payer_key" }
        val canonical = ByteAccumulator().apply {
            normalizedKeys.forEach { key -> appendLengthPrefixed(key.encodeToByteArray()) }
        }.toByteArray()
        return digestHex("autoeuro", canonical)
    }

    fun autopiterDigestHex(userID: String): String {
        val canonical = userID.trim().encodeToByteArray()
        require(canonical.isNotEmpty()) { "Autopiter supplier identity requires UserID" }
        return digestHex("autopiter", canonical)
    }

    internal fun digestHex(
        supplierId: String,
        canonicalIdentity: ByteArray,
    ): String {
        val supplier = supplierId.encodeToByteArray()
        // Including the supplier name gives equal identity bytes from different suppliers
        // different messages.
        val message = ByteAccumulator()
            .append(DomainSeparator.encodeToByteArray())
            .appendLengthPrefixed(supplier)
            .appendLengthPrefixed(canonicalIdentity)
            .toByteArray()
        return Sha256.digest(message).toHex()
    }
}

// Lowercase hex, two digits per byte.
private fun ByteArray.toHex(): String {
    val builder = StringBuilder(size * 2)
    for (byte in this) {
        // Masking with 0xff undoes sign extension before the shift: byte -1 becomes 255, ushr 4
        // gives 15, so 'f'.
        builder.append("0123456789abcdef"[(byte.toInt() and 0xff) ushr 4])
        builder.append("0123456789abcdef"[byte.toInt() and 0xf])
    }
    return builder.toString()
}
