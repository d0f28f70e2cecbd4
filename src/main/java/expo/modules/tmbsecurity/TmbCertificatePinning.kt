package expo.modules.tmbsecurity

import android.content.Context

import com.facebook.react.modules.network.OkHttpClientProvider

import okhttp3.CertificatePinner

/**
 * Certificate pinning for React Native's networking: every client that OkHttpClientProvider
 * creates after configure enforces all the pins configured so far.
 */
object TmbCertificatePinning {
    private val pinsByHost = LinkedHashMap<String, List<String>>()

    /**
     * Replaces the pins of hostname and keeps those of other hosts. Each pin is "sha256/" and the
     * Base64 SHA-256 of a certificate's public key; a malformed one throws and changes nothing.
     */
    @Synchronized
    fun configure(hostname: String, pins: List<String>) {
        val pinner = CertificatePinner.Builder().apply {
            (pinsByHost + (hostname to pins)).forEach { (host, hostPins) -> add(host, *hostPins.toTypedArray()) }
        }.build()
        pinsByHost[hostname] = pins
        OkHttpClientProvider.setOkHttpClientFactory {
            OkHttpClientProvider.createClientBuilder().certificatePinner(pinner).build()
        }
    }

    /**
     * Reads the host app's optional string tmb_pinning_hostname and string-array tmb_pinning_pins
     * by name; when both are there it configures them, otherwise it does nothing.
     */
    fun applyFromResources(context: Context) {
        val res = context.resources
        val hostId = res.getIdentifier("tmb_pinning_hostname", "string", context.packageName)
        val pinsId = res.getIdentifier("tmb_pinning_pins", "array", context.packageName)
        if (hostId == 0 || pinsId == 0) return
        configure(res.getString(hostId), res.getStringArray(pinsId).toList())
    }
}
