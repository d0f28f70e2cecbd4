package expo.modules.tmbsecurity

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.util.Base64

import androidx.fragment.app.FragmentActivity

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.PromiseRejection
import expo.modules.tmbsecurity.example.awaitAsHost

import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import keystore.AndroidKeyStoreProvider

import org.junit.Assert.assertThrows
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBiometricPrompt

/** The host app's optional resources, answered by name. */
class HostResources(base: Resources, private val values: Map<String, Any>) :
  @Suppress("DEPRECATION") Resources(base.assets, base.displayMetrics, base.configuration) {
  private val names = values.keys.toList()
  private fun value(id: Int) = names.getOrNull(id - ID_BASE)?.let { values.getValue(it) }
  override fun getIdentifier(name: String, defType: String, defPackage: String?): Int =
    names.indexOf(name).let { if (it < 0) 0 else ID_BASE + it }
  override fun getBoolean(id: Int) = value(id) as? Boolean ?: super.getBoolean(id)
  override fun getString(id: Int) = value(id) as? String ?: super.getString(id)
  @Suppress("UNCHECKED_CAST")
  override fun getStringArray(id: Int) = (value(id) as? List<String>)?.toTypedArray() ?: super.getStringArray(id)

  companion object {
    private const val ID_BASE = 0x7f010000
  }
}

/** A host activity whose resources answer the names the test gives. */
class HostActivity : FragmentActivity() {
  private var hostResources: Resources? = null
  override fun getResources(): Resources {
    val values = resourceValues
    if (values.isEmpty()) return super.getResources()
    return hostResources ?: HostResources(super.getResources(), values).also { hostResources = it }
  }

  companion object {
    var resourceValues: Map<String, Any> = emptyMap()
  }
}

/**
 * Does the Expo host's part for a test: the module with an AppContext of the application (whose
 * resources answer [resources]) and a FragmentActivity, created and OnCreate run.
 */
class TestHost(
  resources: Map<String, Any> = emptyMap(),
  withActivity: Boolean = true,
  debuggable: Boolean = false,
) {
  val app: Application = RuntimeEnvironment.getApplication()
  val context: Context = object : ContextWrapper(app) {
    private val res = HostResources(app.resources, resources)
    override fun getResources(): Resources = res
  }
  val activity: HostActivity?
  val appContext: AppContext
  val host: ModuleHost

  init {
    Security.addProvider(AndroidKeyStoreProvider())
    // Each test has a new Application, as a new process would: screen protection installs again.
    TmbScreenProtection::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
    val flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    app.applicationInfo.flags = flags or if (debuggable) ApplicationInfo.FLAG_DEBUGGABLE else 0
    HostActivity.resourceValues = resources
    activity = if (withActivity) Robolectric.buildActivity(HostActivity::class.java).setup().get() else null
    appContext = AppContext(context, activity)
    host = ModuleHost(TmbSecurityModule(), appContext)
    host.create()
  }

  /**
   * Calls a function as the host does, idling the main looper while it runs; [onPrompt] plays the
   * sensor whenever a biometric prompt shows. Returns the result or throws the rejection.
   */
  fun call(
    name: String,
    vararg args: Any?,
    onPrompt: () -> Unit = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() },
  ): Any? {
    val future = host.call(name, args.toList()).also { awaitAsHost(it, onPrompt) }
    try {
      return future.get(0, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  /** The rejection of a call that must be rejected. */
  fun rejection(name: String, vararg args: Any?, onPrompt: () -> Unit = {}): PromiseRejection =
    assertThrows(PromiseRejection::class.java) { call(name, *args, onPrompt = onPrompt) }
}

/** Whether signature (Base64 of a DER SHA256withECDSA signature) verifies over data's UTF-8 bytes. */
fun verifies(key: PublicKey, data: String, signature: String): Boolean =
  Signature.getInstance("SHA256withECDSA").run {
    initVerify(key)
    update(data.toByteArray())
    verify(Base64.decode(signature, Base64.NO_WRAP))
  }
