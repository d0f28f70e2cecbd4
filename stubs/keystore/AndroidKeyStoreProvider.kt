/*
 * Stand-in for the Android Keystore provider (the device's secure hardware can't be had here): a
 * java.security Provider named "AndroidKeyStore" whose software keys are kept in memory for the
 * life of the process. KeyGenerator "AES" and KeyPairGenerator "EC" take a KeyGenParameterSpec,
 * whose alias names the entry; KeyStore reads and deletes the entries. The host registers it with
 * Security.addProvider, as a device provides it.
 */
package keystore

import android.security.keystore.KeyGenParameterSpec

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Software keys in memory") {
  init {
    service("KeyStore", "AndroidKeyStore") { Store() }
    service("KeyGenerator", "AES") { AesGenerator() }
    service("KeyPairGenerator", "EC") { EcGenerator() }
  }

  private fun service(type: String, algorithm: String, create: () -> Any) {
    putService(object : Service(this, type, algorithm, type + "." + algorithm, null, null) {
      override fun newInstance(constructorParameter: Any?) = create()
    })
  }

  private class Entry(val key: Key, val publicKey: PublicKey?, val created: Date = Date())

  /** The public half of a key pair, returned where a device returns the key's certificate. */
  private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    /**
     * Gives the public key's own encoding, not the DER of an X.509 certificate as a device's
     * Keystore returns.
     */
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString() = "KeyCertificate(${key.algorithm})"
    override fun getPublicKey() = key
  }

  private class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
    override fun engineGetCertificate(alias: String) = entries[alias]?.publicKey?.let { KeyCertificate(it) }
    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf<Certificate>(it) }
    override fun engineGetCreationDate(alias: String) = entries[alias]?.created
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineAliases() = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made with a KeyGenParameterSpec")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("Keys are made with a KeyGenParameterSpec")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  private class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

    /**
     * In this stub the key is an ordinary software AES key whose bytes can be read, and the spec's
     * purposes and user-authentication settings are ignored, so it works with no prompt. On a
     * device, the Android Keystore enforces those settings and does not expose the key's bytes.
     */
    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "Not initialised" }
      val key = KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
      entries[spec.keystoreAlias] = Entry(key, null)
      return key
    }
  }

  private class EcGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }
    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

    /**
     * Likewise, the private key here signs with no authentication, whatever the spec asks, unlike
     * on a device.
     */
    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "Not initialised" }
      val generator = KeyPairGenerator.getInstance("EC")
      generator.initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
      val pair = generator.generateKeyPair()
      entries[spec.keystoreAlias] = Entry(pair.private, pair.public)
      return pair
    }
  }

  companion object {
    private val entries = ConcurrentHashMap<String, Entry>()
  }
}
