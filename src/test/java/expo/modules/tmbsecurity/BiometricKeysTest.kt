package expo.modules.tmbsecurity

import android.hardware.biometrics.BiometricManager as FrameworkBiometricManager
import android.util.Base64

import androidx.biometric.BiometricManager

import expo.modules.kotlin.PromiseRejection

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    TmbBiometricKeys.delete()
  }

  private fun enrolStrongBiometric(enrolled: Boolean) {
    val manager = Shadow.extract<ShadowBiometricManager>(t.app.getSystemService(FrameworkBiometricManager::class.java))
    manager.setCanAuthenticate(enrolled)
    manager.setAuthenticatorType(if (enrolled) BiometricManager.Authenticators.BIOMETRIC_STRONG else 11)
  }

  private fun verifies(publicKey: String, data: String, signature: String): Boolean {
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)))
    return Signature.getInstance("SHA256withECDSA").run {
      initVerify(key)
      update(data.toByteArray())
      verify(Base64.decode(signature, Base64.NO_WRAP))
    }
  }

  private fun rejection(block: () -> Unit): PromiseRejection =
    try {
      block()
      throw AssertionError("not rejected")
    } catch (e: PromiseRejection) {
      e
    }

  @Test
  fun enrolSignAndDelete() {
    enrolStrongBiometric(true)
    assertEquals(true, t.call("isBiometricAvailable"))
    @Suppress("UNCHECKED_CAST")
    val enrolled = t.call("enrollBiometric", "csr-body") as Map<String, String>
    assertTrue(verifies(enrolled.getValue("publicKey"), "csr-body", enrolled.getValue("signature")))
    assertEquals(true, t.call("hasBiometricKey"))
    assertEquals(true, HasKeyFunction().invoke(emptyArray()))

    val signature = t.call("signChallenge", enrolled.getValue("keyId"), "challenge-1") as String
    assertTrue(verifies(enrolled.getValue("publicKey"), "challenge-1", signature))

    assertEquals("BIOMETRIC_ERROR", rejection { t.call("signChallenge", "other-key", "challenge-1") }.code)
    val cancelled = rejection {
      t.call("signChallenge", enrolled.getValue("keyId"), "c") {
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by user")
      }
    }
    assertEquals("BIOMETRIC_ERROR", cancelled.code)
    assertTrue(cancelled.message!!.contains("Cancelled by user"))

    assertEquals(null, t.call("deleteBiometricKey"))
    assertEquals(false, t.call("hasBiometricKey"))
    assertEquals("BIOMETRIC_NO_KEY", rejection { t.call("signChallenge", enrolled.getValue("keyId"), "c") }.code)
  }

  @Test
  fun noStrongBiometricEnrolled() {
    enrolStrongBiometric(false)
    assertEquals(false, t.call("isBiometricAvailable"))
    assertEquals("BIOMETRIC_UNAVAILABLE", rejection { t.call("enrollBiometric", "csr") }.code)
    assertFalse(TmbBiometricKeys.hasKey())
  }
}
