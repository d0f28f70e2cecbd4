/*
 * Drives the biometric functions through the module's calls with the shadow BiometricManager set
 * to report a strong biometric as enrolled or not. Successful prompts sign data, and each
 * signature is checked against the returned public key. Rejection codes are checked for a wrong
 * key id, a cancelled prompt, a deleted key and a device with no strong biometric.
 */
package expo.modules.tmbsecurity

import android.hardware.biometrics.BiometricManager as FrameworkBiometricManager
import android.util.Base64

import androidx.biometric.BiometricManager

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricKeysTest {
  private lateinit var t: TestHost

  @Before
  fun setUp() {
    t = TestHost()
    // Each test starts with no key under the biometric alias.
    TmbBiometricKeys.delete()
  }

  /** The shadow's state is static: each test sets it. */
  private fun enrolStrongBiometric(enrolled: Boolean) {
    val manager = Shadow.extract<ShadowBiometricManager>(t.app.getSystemService(FrameworkBiometricManager::class.java))
    manager.setCanAuthenticate(enrolled)
    manager.setAuthenticatorType(if (enrolled) BiometricManager.Authenticators.BIOMETRIC_STRONG else 0)
  }

  /**
   * Decodes the Base64 X.509 key from enrollment into a PublicKey and passes it to the verifies
   * overload that takes one.
   */
  private fun verifies(publicKey: String, data: String, signature: String) =
    verifies(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, 0))), data, signature)

  @Suppress("UNCHECKED_CAST")
  private fun enrol(csr: String) = t.call("enrollBiometric", csr) as Map<String, String>

  @Test
  fun enrolSignAndDelete() {
    enrolStrongBiometric(true)
    assertEquals(true, t.call("isBiometricAvailable"))
    val first = enrol("csr-body")
    assertTrue(verifies(first.getValue("publicKey"), "csr-body", first.getValue("signature")))
    assertEquals(true, t.call("hasBiometricKey"))
    assertEquals(true, HasKeyFunction().invoke(emptyArray()))

    // keyId is the unpadded URL-safe Base64 of SHA-256 over the public key, so the returned id
    // must match what signChallenge recomputes.
    val signature = t.call("signChallenge", first.getValue("keyId"), "challenge-1") as String
    assertTrue(verifies(first.getValue("publicKey"), "challenge-1", signature))
    // A mismatched key id fails in the require, before any prompt shows.
    assertEquals("BIOMETRIC_ERROR", t.rejection("signChallenge", "other-key", "challenge-1").code)
    // The lambda ends the prompt with an error instead of the default successful touch.
    val cancelled = t.rejection("signChallenge", first.getValue("keyId"), "c") {
      ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by user")
    }
    assertEquals("BIOMETRIC_ERROR", cancelled.code)
    assertTrue(cancelled.message!!.contains("Cancelled by user"))

    DeleteKeyFunction().invoke(emptyArray())
    assertEquals(false, t.call("hasBiometricKey"))
    val second = enrol("csr-2")
    // A new key pair hashes to a new SHA-256 value, so the id changes too.
    assertNotEquals(first.getValue("keyId"), second.getValue("keyId"))
    assertEquals(null, t.call("deleteBiometricKey"))
    assertEquals(false, t.call("hasBiometricKey"))
    assertEquals("BIOMETRIC_NO_KEY", t.rejection("signChallenge", second.getValue("keyId"), "c").code)
  }

  @Test
  fun noStrongBiometricEnrolled() {
    enrolStrongBiometric(false)
    assertEquals(false, t.call("isBiometricAvailable"))
    assertEquals("BIOMETRIC_UNAVAILABLE", t.rejection("enrollBiometric", "csr").code)
    assertFalse(TmbBiometricKeys.hasKey())
  }
}
