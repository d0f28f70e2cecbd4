/*
 * The host's part, for trying the module: an Expo app can't run here, so under Robolectric this
 * registers the keystore stand-in, marks a strong biometric as enrolled, installs Play services,
 * creates a FragmentActivity and the module, runs OnCreate, then makes the calls in the file that
 * -Dcalls names (one a line: the function's name and its arguments as a JSON array) and prints each
 * result or rejection. It touches the sensor whenever a biometric prompt shows.
 *   mvn -q test -Dtest=TmbSecurityExample -Dcalls=example/calls.txt
 */
package expo.modules.tmbsecurity.example

import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.PromiseRejection
import expo.modules.tmbsecurity.TmbSecurityModule

import java.io.File
import java.security.Security
import java.util.concurrent.CompletableFuture

import keystore.AndroidKeyStoreProvider

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Waits up to 30 s for a call, running the main looper as the app's main thread would; [onPrompt]
 * touches the sensor whenever a biometric prompt shows.
 */
fun awaitAsHost(
  result: CompletableFuture<Any?>,
  onPrompt: () -> Unit = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() },
) {
  val deadline = System.currentTimeMillis() + 30_000
  while (!result.isDone && System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    if (ShadowBiometricPrompt.getCurrentPrompt() != null) onPrompt()
    Thread.sleep(2)
  }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmbSecurityExample {
  /** JSON as the JS side hands it over: every number a Double. */
  private fun js(value: Any?): Any? = when (value) {
    is JSONArray -> (0 until value.length()).map { js(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { js(value.get(it)) }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }

  @Test
  fun run() {
    Security.addProvider(AndroidKeyStoreProvider())
    val app = RuntimeEnvironment.getApplication()
    Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
      setCanAuthenticate(true)
      setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val host = ModuleHost(TmbSecurityModule(), AppContext(app, activity))
    host.create()

    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      val name = line.trim().substringBefore(' ')
      @Suppress("UNCHECKED_CAST")
      val args = js(JSONArray(line.trim().substringAfter(' ', "[]"))) as List<Any?>
      val result = host.call(name, args).also { awaitAsHost(it) }
      val printed = try {
        "-> " + result.getNow(null)
      } catch (e: Exception) {
        val rejection = (e.cause ?: e) as? PromiseRejection
        if (rejection != null) "rejected ${rejection.code}: ${rejection.message}" else "no answer"
      }
      println("$name $args $printed")
    }
  }
}
