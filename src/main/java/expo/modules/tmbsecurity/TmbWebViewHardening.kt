package expo.modules.tmbsecurity

import android.app.Application
import android.content.pm.ApplicationInfo
import android.webkit.WebView

/**
 * Disables remote Web Inspector / CDP on release builds.
 */
object TmbWebViewHardening {
    fun apply(app: Application) {
        if ((app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) return
        // Applies to every WebView in the process; debug builds are left unchanged.
        WebView.setWebContentsDebuggingEnabled(false)
    }
}
