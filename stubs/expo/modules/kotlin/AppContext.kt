/*
 * Stand-in for Expo's module API (the host program, with React Native and a JS engine, can't run
 * here): the app context that the host hands to each module.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The host sets [reactContext] to null once the React context is gone.
 */
class AppContext(
  @Volatile var reactContext: Context?,
  @Volatile var currentActivity: Activity?,
) {
  /** Runs its coroutines on the main thread. */
  val mainQueue: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
