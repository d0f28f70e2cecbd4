package expo.modules.tmbsecurity

import android.content.Context

import java.util.UUID

/**
 * A random UUID made on the first call and kept in the app's private SharedPreferences.
 */
object TmbDeviceId {
    private const val PREFS = "tmb_device"
    private const val KEY = "device_id"

    @Synchronized
    fun getOrCreate(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY, id).apply()
        return id
    }
}
