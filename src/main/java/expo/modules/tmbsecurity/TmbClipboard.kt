/*
 * setSensitive places the clip, remembers its text in sensitiveText and schedules a main-looper
 * clear after ttlMs. clearIfUnchanged runs the same check early for whatever text is remembered.
 * Either path clears only a clipboard whose first item still equals that text.
 */
package expo.modules.tmbsecurity

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle

/**
 * Puts text on the clipboard marked sensitive and clears it later, but only while the clipboard
 * still holds that text: whatever was copied since is left alone.
 */
object TmbClipboard {
    @Volatile private var sensitiveText: String? = null

    fun setSensitive(context: Context, text: String, ttlMs: Long) {
        val clip = ClipData.newPlainText("", text)
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        clipboard(context).setPrimaryClip(clip)
        sensitiveText = text
        val appContext = context.applicationContext
        // The application context is captured so the delayed callback holds no reference to the
        // caller's context.
        Handler(Looper.getMainLooper()).postDelayed({ clearIfHolds(appContext, text) }, ttlMs)
    }

    fun clearIfUnchanged(context: Context) {
        sensitiveText?.let { clearIfHolds(context, it) }
    }

    private fun clearIfHolds(context: Context, text: String) {
        val clipboard = clipboard(context)
        val current = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        if (current == text) clipboard.clearPrimaryClip()
        // This resets only when no newer text was set since, so an older timer leaves a later
        // sensitive copy still tracked.
        if (sensitiveText == text) sensitiveText = null
    }

    private fun clipboard(context: Context): ClipboardManager =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
}
