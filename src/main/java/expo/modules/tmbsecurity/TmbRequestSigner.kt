package expo.modules.tmbsecurity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Signs requests with an EC P-256 key in the Android Keystore that needs no user authentication.
 * The key is made on first use and kept under its own alias.
 */
object TmbRequestSigner {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "tmb_request_signing_key"

    /** Signs "method\npath\ntimestamp\nbodyHash" as UTF-8 and returns the Base64 DER signature. */
    fun sign(bodyHash: String, timestamp: String, method: String, path: String): String {
        val payload = listOf(method, path, timestamp, bodyHash).joinToString("\n")
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey())
            update(payload.toByteArray(Charsets.UTF_8))
        }
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    @Synchronized
    private fun privateKey(): PrivateKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(ALIAS, null) as? PrivateKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
            .apply { initialize(spec) }
            .generateKeyPair()
            .private
    }
}
