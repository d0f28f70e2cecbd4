/*
 * Obtains a Play Integrity token for a caller-supplied nonce and returns null rather than throwing
 * whenever one cannot be had. requestToken checks the cloud project number first, then Play
 * services availability, then blocks the calling thread on the integrity request.
 * cloudProjectNumberFromResources can supply that number from an app string resource; its fallback
 * of 0 makes requestToken skip the request.
 */
package expo.modules.tmbsecurity

import android.content.Context
import android.util.Base64
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest

import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Play Integrity helper. Requests a token only when Google Play services are available
 * and a cloud project number is configured; otherwise returns null.
 */
object TmbPlayIntegrity {
    private const val TAG = "TmbSecurity"

    /**
     * Blocks for up to four seconds. Tasks.await throws when called on the main thread, and that
     * error is caught here, so callers get null.
     */
    fun requestToken(context: Context, nonce: String, cloudProjectNumber: Long): String? {
        if (cloudProjectNumber <= 0) {
            Log.i(TAG, "Play Integrity skipped: cloud project number not configured")
            return null
        }

        if (!isGooglePlayServicesAvailable(context)) {
            Log.i(TAG, "Play Integrity skipped: Google Play services unavailable")
            return null
        }

        return try {
            val manager = IntegrityManagerFactory.create(context.applicationContext)
            // A blank nonce, including whitespace only, is replaced by a fresh random one.
            val request = IntegrityTokenRequest.builder()
                .setNonce(nonce.ifBlank { randomNonce() })
                .setCloudProjectNumber(cloudProjectNumber)
                .build()
            // A timeout or failed task surfaces as an exception and is turned into null below.
            val response = Tasks.await(manager.requestIntegrityToken(request), 4, TimeUnit.SECONDS)
            response.token()
        } catch (error: Exception) {
            Log.w(TAG, "Play Integrity token unavailable: ${error.javaClass.simpleName}: ${error.message}")
            null
        }
    }

    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        return try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.applicationContext) ==
                ConnectionResult.SUCCESS
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns 0 when the resource is missing or not a number. For example, " 123456 " gives
     * 123456, while "abc" gives 0.
     */
    fun cloudProjectNumberFromResources(context: Context): Long {
        val id = context.resources.getIdentifier(
            "tmb_play_integrity_cloud_project_number",
            "string",
            context.packageName
        )
        if (id == 0) return 0L

        return context.getString(id).trim().toLongOrNull() ?: 0L
    }

    private fun randomNonce(): String {
        // 32 random bytes encode to 43 URL-safe characters, with no padding or line breaks.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or
                Base64.NO_WRAP or
                Base64.NO_PADDING
        )
    }
}
