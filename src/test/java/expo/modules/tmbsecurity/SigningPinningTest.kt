/*
 * Checks request signing against the public key stored under TmbRequestSigner's alias. It also
 * tests pinning end to end against a local HTTPS MockWebServer whose certificate the client
 * trusts, so any refusal comes from the pins that the provider's clients carry.
 */
package expo.modules.tmbsecurity

import com.facebook.react.modules.network.OkHttpClientProvider

import java.security.KeyStore

import javax.net.ssl.SSLPeerUnverifiedException

import okhttp3.CertificatePinner
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SigningPinningTest {
  private val t = TestHost()

  @Test
  fun signRequestVerifiesWithTheDeviceKey() {
    val signature = t.call("signRequest", "body-sha256", "1700000000", "POST", "/v1/transfer") as String
    val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      .getCertificate("tmb_request_signing_key").publicKey
    // The parts join with newlines in the order method, path, timestamp, bodyHash; changing any
    // one of them, as the path below, breaks the signature.
    assertTrue(verifies(key, "POST\n/v1/transfer\n1700000000\nbody-sha256", signature))
    assertFalse(verifies(key, "POST\n/v1/other\n1700000000\nbody-sha256", signature))
  }

  @Test
  fun pinnedClientsRefuseUnpinnedKeys() {
    val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    val server = MockWebServer()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
    server.enqueue(MockResponse().setBody("ok"))
    server.start()
    // Trusting the held certificate lets the handshake itself succeed, leaving the pins as the
    // only check.
    val trust = HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build()
    // A client from the provider, trusting the test's certificate; the pins are the provider's.
    fun fetch() = OkHttpClientProvider.createClient().newBuilder()
      .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
      .build()
      .newCall(Request.Builder().url(server.url("/")).build())
      .execute().use { it.body!!.string() }

    t.call("configurePinning", "example.com", listOf("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))
    t.call("configurePinning", "localhost", listOf("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))
    // This fails because localhost's pin does not match the held certificate's key.
    assertThrows(SSLPeerUnverifiedException::class.java) { fetch() }

    // CertificatePinner.pin gives the sha256/ pin of the certificate's public key, so this
    // replaces the wrong pin with a matching one.
    t.call("configurePinning", "localhost", listOf(CertificatePinner.pin(held.certificate)))
    assertEquals("ok", fetch())
    // configure keeps the pins of other hosts, so example.com's pin stays after localhost's is
    // replaced.
    assertEquals(1, OkHttpClientProvider.createClient().certificatePinner.findMatchingPins("example.com").size)
    server.shutdown()

    // CertificatePinner refuses an unknown hash prefix, and the rejection code is expected to be
    // the exception's class name.
    assertEquals("IllegalArgumentException", t.rejection("configurePinning", "localhost", listOf("md5/xyz")).code)
  }
}
