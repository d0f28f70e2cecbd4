/*
 * Checks OnCreate's hardening and several module functions under Robolectric with native graphics.
 * Hardening covers window flags, WebView debugging and pinning taken from resources. The functions
 * are the Play Integrity token payload, saving and sharing a pickup slip PNG, and rejection once
 * the React context is gone. RecordingWebViewShadow replaces WebView's static setter so a test can
 * see what value the module passed. saved reads a stored image back through the ContentResolver.
 */
package expo.modules.tmbsecurity

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.WindowManager
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity

import com.facebook.react.modules.network.OkHttpClientProvider

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records what WebView debugging was last set to. */
@Implements(WebView::class)
class RecordingWebViewShadow {
  companion object {
    /**
     * This field is static, so it outlives a single test; tests that check it reset it to null
     * first.
     */
    var debugging: Boolean? = null

    @JvmStatic @Implementation
    fun setWebContentsDebuggingEnabled(enabled: Boolean) {
      debugging = enabled
    }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirstCommitJobsTest {
  private val pin = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="

  /**
   * Infix `and` binds tighter than !=, so this tests whether FLAG_SECURE is set.
   */
  private fun FragmentActivity.secure() = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

  @Test
  fun onCreateHardensReleaseBuilds() {
    RecordingWebViewShadow.debugging = null
    val t = TestHost(mapOf("tmb_pinning_hostname" to "api.tmb.test", "tmb_pinning_pins" to listOf(pin)))
    assertTrue(t.activity!!.secure())
    assertTrue(t.activity.window.decorView.filterTouchesWhenObscured)
    // An activity built after start-up must also be secure, so the flag has to reach activities
    // created later, not only the current one.
    val later = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    assertTrue(later.secure())
    assertEquals(false, RecordingWebViewShadow.debugging)
    // The pinning resources must reach OkHttpClientProvider: a fresh client carries the one pin
    // for that host.
    assertEquals(1, OkHttpClientProvider.createClient().certificatePinner.findMatchingPins("api.tmb.test").size)
  }

  @Test
  fun screenshotsAllowedOrDebugBuildsAreLeftAlone() {
    val allowed = TestHost(mapOf("tmb_allow_screenshots" to true))
    assertFalse(allowed.activity!!.secure())
    // Touch filtering stays on even when screenshots are allowed.
    assertTrue(allowed.activity.window.decorView.filterTouchesWhenObscured)

    RecordingWebViewShadow.debugging = null
    val debug = TestHost(debuggable = true)
    assertFalse(debug.activity!!.secure())
    assertFalse(Robolectric.buildActivity(FragmentActivity::class.java).setup().get().secure())
    // null means the setter was never called in the debuggable build.
    assertNull(RecordingWebViewShadow.debugging)
  }

  @Test
  fun integrityTokenNeedsPlayServicesAndProjectNumber() {
    // The spaces around the project number are expected to be trimmed, giving 123456789.
    val t = TestHost(mapOf("tmb_play_integrity_cloud_project_number" to " 123456789 "))
    // Play services is not installed yet here, so no token is expected.
    assertNull(t.call("requestIntegrityToken", "nonce-abc"))
    shadowOf(t.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    // The token is URL-safe Base64 of a JSON payload, decoded here so its fields can be read.
    fun payload(nonce: String) = JSONObject(String(Base64.decode(t.call("requestIntegrityToken", nonce) as String, Base64.URL_SAFE)))

    val token = payload("nonce-abc")
    assertEquals("nonce-abc", token.getString("nonce"))
    assertEquals(123456789L, token.getLong("cloudProjectNumber"))
    assertEquals(t.app.packageName, token.getString("requestPackageName"))
    // A blank nonce is expected to be replaced by a 43-character one.
    assertEquals(43, payload(" ").getString("nonce").length)
    // A host without the project-number resource gets no token either.
    assertNull(TestHost().call("requestIntegrityToken", "nonce-abc"))
  }

  /** The saved image's name, folder and PNG size, as the gallery holds them. */
  private fun saved(resolver: ContentResolver, uri: String): Triple<String, String, Pair<Int, Int>> {
    val columns = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH)
    // The query selects just these two columns, so index 0 is the name and index 1 the folder.
    val (name, folder) = resolver.query(Uri.parse(uri), columns, null, null, null)!!.use {
      assertTrue(it.moveToFirst())
      it.getString(0) to it.getString(1)
    }
    val png = resolver.openInputStream(Uri.parse(uri))!!.use { BitmapFactory.decodeStream(it) }
    return Triple(name, folder, png.width to png.height)
  }

  @Test
  fun pickupSlipSavedInBothLayouts() {
    val t = TestHost()
    val resolver = t.context.contentResolver
    val code = mapOf("title" to "Pickup", "secretCode" to "4821", "secretCodeLabel" to "Code", "fileStem" to "Slip #42 / A")
    val codeSlip = saved(resolver, t.call("savePickupSlipToGallery", code) as String)
    // fileStem "Slip #42 / A" becomes "Slip_42_A": each run of spaces and symbols turns into one
    // underscore.
    assertEquals(Triple("Slip_42_A.png", "Pictures/TMB", 1080 to 1400), codeSlip)

    val rows = """[{"label":"Ref","value":"TMC 1234"},{"label":"Amount","value":"Nu. 500.00"},{"label":"To","value":"TMC 9"}]"""
    val hero = mapOf("title" to "Pickup", "rowsJson" to rows, "footer" to "Keep this slip", "amount" to 2.0)
    val heroSlip = saved(resolver, t.call("savePickupSlipToGallery", hero) as String)
    // Without a fileStem the name falls back to TMB-pickup.png; only the width is checked for this
    // layout.
    assertEquals("TMB-pickup.png" to 1080, heroSlip.first to heroSlip.third.first)
  }

  @Test
  fun pickupSlipShareOpensChooser() {
    val t = TestHost()
    assertNull(t.call("sharePickupSlip", mapOf("title" to "Share", "heroValue" to "TMC 77")))
    val chooser = shadowOf(t.activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
    @Suppress("DEPRECATION")
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals(1080, saved(t.app.contentResolver, uri.toString()).third.first)
    // The receiving app can read the content URI only through this grant.
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    // Sharing needs an activity to start the chooser, so a host without one rejects.
    assertEquals("NO_ACTIVITY", TestHost(withActivity = false).rejection("sharePickupSlip", mapOf("title" to "x")).code)
  }

  @Test
  fun callsRejectOnceTheReactContextIsGone() {
    val t = TestHost()
    t.appContext.reactContext = null
    assertEquals("ReactContextLost", t.rejection("getItem", "token").code)
  }
}
