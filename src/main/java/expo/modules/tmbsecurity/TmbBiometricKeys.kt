package expo.modules.tmbsecurity

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One EC P-256 signing key in the Android Keystore that needs a strong biometric for every use.
 * enroll and signChallenge show the BiometricPrompt, so they run on the main thread.
 */
object TmbBiometricKeys {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "tmb_biometric_key"
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

    fun isStrongBiometricAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun hasKey(): Boolean = keyStore().containsAlias(ALIAS)

    fun delete() {
        val keyStore = keyStore()
        if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS)
    }

    /**
     * Replaces any old key. Returns publicKey (Base64 of the X.509 SubjectPublicKeyInfo), keyId and
     * signature (Base64 of the DER signature over the csr's UTF-8 bytes).
     */
    suspend fun enroll(activity: FragmentActivity, csr: String): Map<String, String> {
        delete()
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .build()
        val keyPair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
            .apply { initialize(spec) }
            .generateKeyPair()
        val signature = authenticate(activity, keyPair.private, "Enable biometric sign-in")
        signature.update(csr.toByteArray(Charsets.UTF_8))
        val publicKey = keyPair.public.encoded
        return mapOf(
            "publicKey" to Base64.encodeToString(publicKey, Base64.NO_WRAP),
            "keyId" to keyId(publicKey),
            "signature" to Base64.encodeToString(signature.sign(), Base64.NO_WRAP),
        )
    }

    /** Throws when keyId is not the current key's. Returns the Base64 signature. */
    suspend fun signChallenge(activity: FragmentActivity, challenge: String, keyId: String): String {
        val keyStore = keyStore()
        val publicKey = keyStore.getCertificate(ALIAS)?.publicKey
            ?: throw IllegalStateException("No biometric key")
        require(keyId(publicKey.encoded) == keyId) { "Key id does not match the biometric key" }
        val signature = authenticate(activity, keyStore.getKey(ALIAS, null) as PrivateKey, "Confirm sign-in")
        signature.update(challenge.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /**
     * Shows the prompt with a CryptoObject of a Signature initialised with the key, and returns
     * that Signature once the prompt succeeds; an error or cancel throws with the prompt's code
     * and message.
     */
    private suspend fun authenticate(activity: FragmentActivity, key: PrivateKey, title: String): Signature {
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM).apply { initSign(key) }
        return suspendCancellableCoroutine { continuation ->
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    continuation.resume(signature)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    continuation.resumeWithException(
                        IllegalStateException("Biometric prompt error $errorCode: $errString")
                    )
                }
            }
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()
            prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))
            continuation.invokeOnCancellation { prompt.cancelAuthentication() }
        }
    }

    private fun keyId(publicKey: ByteArray): String = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(publicKey),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    )

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
}
