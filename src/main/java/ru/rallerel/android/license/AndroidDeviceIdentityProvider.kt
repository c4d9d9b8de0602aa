/*
 * Gives this installation a device identity for the licence server: a lasting EC key pair, a
 * device id the server assigns, and signatures made with that key. The pair is created or loaded
 * lazily on first use and stored in its own private preferences; the id is stored by bindDeviceId.
 * identity returns null until an id has been bound, and once bound it carries the same public key
 * that publicKeySpkiBase64 returns, so the server can check what sign produces.
 */
package ru.rallerel.android.license

import android.content.Context
import android.content.SharedPreferences
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import ru.rallerel.core.license.DeviceIdentity
import ru.rallerel.core.license.DeviceIdentityProvider
import ru.rallerel.core.license.DevicePlatform

class AndroidDeviceIdentityProvider(context: Context) : DeviceIdentityProvider {
    /**
     * Separate from the credential preferences, under its own file name.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override val platform: DevicePlatform = DevicePlatform.ANDROID

    /**
     * One EC P-256 pair per installation: made on first use and kept encoded (PKCS#8 private,
     * X.509 public, Base64) in private preferences, so a restart signs with the same key.
     */
    private val keyPair: KeyPair by lazy {
        val privateText = preferences.getString(PRIVATE_KEY, null)
        val publicText = preferences.getString(PUBLIC_KEY, null)
        // The stored pair is reused only when both halves exist; otherwise a new pair is made and
        // overwrites both.
        if (privateText != null && publicText != null) {
            val factory = KeyFactory.getInstance("EC")
            KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicText))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateText)))
            )
        } else {
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec("secp256r1"))
            generator.generateKeyPair().also {
                // apply writes asynchronously, but the new pair is already held in memory by the
                // lazy value.
                preferences.edit()
                    .putString(PRIVATE_KEY, Base64.getEncoder().encodeToString(it.private.encoded))
                    .putString(PUBLIC_KEY, Base64.getEncoder().encodeToString(it.public.encoded))
                    .apply()
            }
        }
    }

    override suspend fun identity(): DeviceIdentity? =
        preferences.getString(DEVICE_ID, null)?.let { DeviceIdentity(it, platform, publicKeySpkiBase64()) }

    override suspend fun bindDeviceId(deviceId: String) {
        preferences.edit().putString(DEVICE_ID, deviceId).apply()
    }

    override suspend fun publicKeySpkiBase64(): String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    override suspend fun sign(payload: ByteArray): String {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(keyPair.private)
        signature.update(payload)
        // The signature is Base64 text, the same encoding AndroidAccessDecisionVerifier decodes.
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    private companion object {
        const val PREFERENCES_NAME = "RalleRel.DeviceIdentity"
        const val PRIVATE_KEY = "privateKeyPkcs8"
        const val PUBLIC_KEY = "publicKeySpki"
        const val DEVICE_ID = "deviceId"
    }
}
