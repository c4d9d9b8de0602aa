package ru.rallerel.android.license

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import ru.rallerel.core.license.AccessDecisionVerifier

/**
 * Checks a SHA256withECDSA signature against the licence server's public key (X.509 SPKI,
 * Base64). The app holds no such key yet, so the default verifier refuses every decision.
 */
class AndroidAccessDecisionVerifier(
    private val serverPublicKeySpkiBase64: String? = null
) : AccessDecisionVerifier {
    override fun verify(payload: ByteArray, signatureBase64: String): Boolean {
        val keyText = serverPublicKeySpkiBase64 ?: return false
        // A malformed key or signature is a refusal, never an error.
        return try {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(keyText)))
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initVerify(key)
            signature.update(payload)
            signature.verify(Base64.getDecoder().decode(signatureBase64))
        } catch (exception: Exception) {
            false
        }
    }
}
