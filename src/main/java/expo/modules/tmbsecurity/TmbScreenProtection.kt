/*
 * Sets or clears FLAG_SECURE on each activity's window and turns on obscured-touch filtering, only
 * in non-debuggable apps. install registers one set of lifecycle callbacks per process, then
 * applies the settings to the activity passed in. That activity may already be past onCreate and
 * onResume, so the callbacks would otherwise miss it. Because apply runs again on every create and
 * resume, each activity re-reads tmb_allow_screenshots at those points.
 */
package expo.modules.tmbsecurity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.WindowManager

/**
 * Blocks screenshots and recent-apps thumbnails on release builds, unless the
 * tmb_allow_screenshots resource allows them. Debug builds are unaffected.
 *
 * Also discards touches delivered while the window is obscured by another window.
 */
object TmbScreenProtection {
    /**
     * Written only inside the lock, so the callbacks are registered at most once.
     */
    @Volatile private var installed = false

    fun install(context: Context, current: Activity?) {
        // A context whose application is not an Application instance makes this call a silent
        // no-op.
        val app = context.applicationContext as? Application ?: return
        if (isDebuggable(app)) return

        synchronized(this) {
            if (installed) return
            app.registerActivityLifecycleCallbacks(Callbacks)
            installed = true
        }

        // This runs outside the lock. apply only sets state, so repeating it for an activity is
        // harmless.
        current?.let { apply(it) }
    }

    fun apply(activity: Activity) {
        val app = activity.application
        if (isDebuggable(app)) return

        // Clearing the flag also removes one set on an earlier pass when the resource now allows
        // screenshots.
        if (screenshotsAllowed(activity)) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        // Discards touches delivered while another window obscures this one.
        activity.window.decorView.filterTouchesWhenObscured = true
    }

    private fun screenshotsAllowed(activity: Activity): Boolean {
        val id = activity.resources.getIdentifier(
            "tmb_allow_screenshots",
            "bool",
            activity.packageName
        )
        // A missing resource means screenshots stay blocked.
        if (id == 0) return false
        return activity.resources.getBoolean(id)
    }

    private fun isDebuggable(app: Application): Boolean =
        (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private object Callbacks : Application.ActivityLifecycleCallbacks {
        /**
         * Created covers new windows, and resumed re-applies the settings each time an activity
         * returns to the foreground.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = TmbScreenProtection.apply(activity)
        override fun onActivityResumed(activity: Activity) = TmbScreenProtection.apply(activity)
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
