/*
 * Exercises encrypted storage, the device id and the sensitive clipboard through the module's
 * calls. The tests read the app's preferences and clipboard directly to check what the module left
 * there. Clipboard timers run on the main looper, which the tests advance by hand.
 */
package expo.modules.tmbsecurity

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest {
  private val t = TestHost()
  private val clipboard = t.app.getSystemService(ClipboardManager::class.java)!!

  private fun clipText() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

  @Test
  fun encryptedStorageRoundTrip() {
    t.call("setItem", "token", "s3cret-value")
    t.call("setItem", "pin", "1234")
    assertEquals("s3cret-value", t.call("getItem", "token"))
    assertEquals("1234", t.call("getItem", "pin"))
    t.call("deleteItem", "pin")
    assertNull(t.call("getItem", "pin"))
    assertNull(t.call("getItem", "never-set"))
    assertEquals("s3cret-value", t.call("getItem", "token"))

    // The raw stored strings must exist yet must not contain the plaintext.
    val stored = t.app.getSharedPreferences("tmb_secure_store", Context.MODE_PRIVATE).all.values.joinToString()
    assertTrue(stored.isNotEmpty())
    assertFalse(stored.contains("s3cret-value"))
  }

  @Test
  fun deviceIdIsStable() {
    val id = t.call("getOrCreateDeviceId") as String
    // 36 is the length of a UUID's standard text form.
    assertEquals(36, id.length)
    assertEquals(id, t.call("getOrCreateDeviceId"))
    // A second host reads the same id from the shared preferences.
    assertEquals(id, TestHost().call("getOrCreateDeviceId"))
  }

  @Test
  fun sensitiveClipboardClearsItselfAfterTtl() {
    // The TTL arrives as a Double, as JS numbers do.
    t.call("setSensitiveClipboard", "otp-991", 1500.0)
    assertEquals("otp-991", clipText())
    assertTrue(clipboard.primaryClipDescription!!.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
    assertEquals("otp-991", clipText())
    // 1400 + 200 = 1600 ms passes the 1500 ms TTL, so the delayed clear has run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    assertNull(clipText())
  }

  @Test
  fun clipboardCopiedSinceIsLeftAlone() {
    t.call("setSensitiveClipboard", "otp-1", 1000.0)
    t.call("clearSensitiveClipboard")
    assertNull(clipText())

    t.call("setSensitiveClipboard", "otp-2", 1000.0)
    clipboard.setPrimaryClip(ClipData.newPlainText("", "copied later"))
    // The clipboard no longer holds otp-2, so neither this call nor the timer below clears it.
    t.call("clearSensitiveClipboard")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    assertEquals("copied later", clipText())
  }
}
