/*
 * Stand-in for Play Integrity (Google's service and the Play Store app can't be had here). The
 * token is computed from the request: URL-safe Base64 of a JSON object holding the nonce, the
 * cloud project number and the requesting app's package name.
 */
package com.google.android.play.core.integrity

import android.content.Context
import android.util.Base64

import com.google.android.gms.tasks.Task

import java.util.concurrent.CompletableFuture

import org.json.JSONObject

object IntegrityManagerFactory {
  @JvmStatic fun create(context: Context) = IntegrityManager(context.packageName)
}

class IntegrityManager internal constructor(private val packageName: String) {
  fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> =
    Task(
      CompletableFuture.supplyAsync {
        val payload = JSONObject()
          .put("nonce", request.nonce)
          .put("cloudProjectNumber", request.cloudProjectNumber)
          .put("requestPackageName", packageName)
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        IntegrityTokenResponse(Base64.encodeToString(payload.toString().toByteArray(), flags))
      },
    )
}

class IntegrityTokenRequest private constructor(val nonce: String, val cloudProjectNumber: Long?) {
  class Builder internal constructor() {
    private var nonce: String? = null
    private var cloudProjectNumber: Long? = null

    fun setNonce(nonce: String) = apply { this.nonce = nonce }

    fun setCloudProjectNumber(number: Long) = apply { cloudProjectNumber = number }

    fun build() = IntegrityTokenRequest(requireNotNull(nonce) { "nonce is required" }, cloudProjectNumber)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}

class IntegrityTokenResponse internal constructor(private val token: String) {
  fun token() = token
}
