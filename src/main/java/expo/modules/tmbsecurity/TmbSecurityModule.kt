/*
 * Exposes security helpers to JavaScript as the Expo module "TmbSecurity" by forwarding async
 * calls to Tmb-prefixed helper objects. On module creation it applies certificate pinning from
 * resources, installs screen protection and hardens WebViews, but only if some context is
 * available. Calls that show UI, such as biometric prompts and the share sheet, first need a
 * current activity, then run on the main queue and settle the promise themselves. Other calls
 * return their helper's result directly. Calls that reach the `context` property fail once the
 * React context is lost.
 */
package expo.modules.tmbsecurity

import android.app.Application
import android.content.Context

import androidx.fragment.app.FragmentActivity

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlinx.coroutines.launch

class TmbSecurityModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("TmbSecurity")

    OnCreate {
      // Falls back to the current activity's application context when the React context is not yet
      // set; if both are null, all three setup steps are skipped.
      val ctx = appContext.reactContext ?: appContext.currentActivity?.applicationContext
      if (ctx != null) {
        TmbCertificatePinning.applyFromResources(ctx)
        TmbScreenProtection.install(ctx, appContext.currentActivity)
        (ctx.applicationContext as? Application)?.let { TmbWebViewHardening.apply(it) }
      }
    }

    AsyncFunction("getItem") { key: String ->
      TmbAesStore.getItem(context, key)
    }

    AsyncFunction("setItem") { key: String, value: String ->
      TmbAesStore.setItem(context, key, value)
    }

    AsyncFunction("deleteItem") { key: String ->
      TmbAesStore.deleteItem(context, key)
    }

    // ---- biometric ----
    AsyncFunction("isBiometricAvailable") {
      TmbBiometricKeys.isStrongBiometricAvailable(context)
    }
    AsyncFunction("hasBiometricKey") { TmbBiometricKeys.hasKey() }
    AsyncFunction("deleteBiometricKey") { TmbBiometricKeys.delete(); null }

    // Availability is checked before moving to the main queue, so the caller gets
    // BIOMETRIC_UNAVAILABLE rather than a generic BIOMETRIC_ERROR.
    AsyncFunction("enrollBiometric") { csr: String, promise: Promise ->
      val activity = fragmentActivity(promise) ?: return@AsyncFunction
      if (!TmbBiometricKeys.isStrongBiometricAvailable(context)) {
        promise.reject("BIOMETRIC_UNAVAILABLE", "Strong biometric is not enrolled", null)
        return@AsyncFunction
      }
      // The biometric prompt has to be shown from the main thread.
      appContext.mainQueue.launch {
        try {
          promise.resolve(TmbBiometricKeys.enroll(activity, csr))
        } catch (e: Throwable) {
          promise.reject("BIOMETRIC_ERROR", e.message, e)
        }
      }
    }

    AsyncFunction("signChallenge") { keyId: String, challenge: String, promise: Promise ->
      val activity = fragmentActivity(promise) ?: return@AsyncFunction
      // Only checks that some key exists; keyId is passed on to the signer unchanged.
      if (!TmbBiometricKeys.hasKey()) {
        promise.reject("BIOMETRIC_NO_KEY", "No hardware-backed biometric key", null)
        return@AsyncFunction
      }
      appContext.mainQueue.launch {
        try {
          promise.resolve(TmbBiometricKeys.signChallenge(activity, challenge, keyId))
        } catch (e: Throwable) {
          promise.reject("BIOMETRIC_ERROR", e.message, e)
        }
      }
    }

    // ---- Play Integrity ----
    AsyncFunction("requestIntegrityToken") { nonce: String ->
      TmbPlayIntegrity.requestToken(
        context,
        nonce,
        TmbPlayIntegrity.cloudProjectNumberFromResources(context),
      )
    }

    // ---- Secure flow hardening ----

    AsyncFunction("configurePinning") { hostname: String, pins: List<String> ->
      TmbCertificatePinning.configure(hostname, pins)
    }

    AsyncFunction("signRequest") { bodyHash: String, timestamp: String, method: String, path: String ->
      TmbRequestSigner.sign(bodyHash, timestamp, method, path)
    }

    AsyncFunction("getOrCreateDeviceId") { TmbDeviceId.getOrCreate(context) }

    // JavaScript numbers arrive as Double; toLong drops any fraction, so 1500.9 becomes 1500 ms.
    AsyncFunction("setSensitiveClipboard") { text: String, ttlMs: Double ->
      TmbClipboard.setSensitive(context, text, ttlMs.toLong())
    }

    AsyncFunction("clearSensitiveClipboard") { TmbClipboard.clearIfUnchanged(context) }

    // ---- pickup slip handoff ----

    AsyncFunction("savePickupSlipToGallery") { prepareArgs: Map<String, Any?> ->
      TmbPickupSlip.saveToGallery(context, prepareArgs.stringify()).toString()
    }

    // Unlike the biometric calls, sharing accepts any current activity, not only a
    // FragmentActivity.
    AsyncFunction("sharePickupSlip") { prepareArgs: Map<String, Any?>, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("NO_ACTIVITY", "No current activity", null)
        return@AsyncFunction
      }
      appContext.mainQueue.launch {
        try {
          promise.resolve(TmbPickupSlip.share(activity, prepareArgs.stringify()))
        } catch (e: Throwable) {
          promise.reject("PICKUP_SLIP_SHARE_FAILED", e.message, e)
        }
      }
    }
  }

  /**
   * Evaluated on every access, so a call made after the React context is lost throws instead of
   * using a stale context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Null values become empty strings and others use toString, so a Double 3.0 is passed on as
   * "3.0".
   */
  private fun Map<String, Any?>.stringify(): Map<String, String> = mapValues { (_, v) -> v?.toString().orEmpty() }

  /**
   * Rejects the promise itself and returns null, so callers only need to return early.
   */
  private fun fragmentActivity(promise: Promise): FragmentActivity? {
    val act = appContext.currentActivity as? FragmentActivity
    if (act == null) {
      promise.reject("NO_ACTIVITY", "No current activity for biometric prompt", null)
      return null
    }
    return act
  }
}
