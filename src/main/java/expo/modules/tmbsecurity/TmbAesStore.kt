/*
 * setItem and getItem both reach the one key through secretKey, so whichever runs first creates it
 * and every later entry shares it. setItem writes "iv:ciphertext" and getItem splits that string
 * apart again. deleteItem only drops the preference and never touches the key.
 */
package expo.modules.tmbsecurity

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Key-value storage in the app's private SharedPreferences. Each value is encrypted with AES-GCM
 * under one AES key held in the Android Keystore and stored as "iv:ciphertext" in Base64.
 */
object TmbAesStore {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "tmb_aes_store_key"
    private const val PREFS = "tmb_secure_store"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    fun getItem(context: Context, key: String): String? {
        val stored = prefs(context).getString(key, null) ?: return null
        // limit = 2 keeps everything after the first colon together; Base64 never yields a colon,
        // so the two parts are exactly the IV and the ciphertext with its tag.
        val (iv, ciphertext) = stored.split(':', limit = 2).map { Base64.decode(it, Base64.NO_WRAP) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag length matches the tag that encryption appended; doFinal checks it and
        // throws if the stored text was altered.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    fun setItem(context: Context, key: String, value: String) {
        // The keystore picks a fresh IV for every encryption.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // cipher.iv is the IV the keystore chose at init, and it must be stored because decryption
        // needs the same one.
        val stored = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // getItem right after already sees the value.
        prefs(context).edit().putString(key, stored).apply()
    }

    fun deleteItem(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Created on first use; synchronized so two first calls make one key. */
    @Synchronized
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }
}
