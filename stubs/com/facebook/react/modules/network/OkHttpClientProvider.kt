/*
 * Stand-in for React Native's OkHttpClientProvider and OkHttpClientFactory (no registry here serves
 * React Native's Android library): React Native's networking creates every client through
 * createClient, from the factory when one is set.
 */
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

fun interface OkHttpClientFactory {
  fun createNewNetworkModuleClient(): OkHttpClient
}

object OkHttpClientProvider {
  @Volatile private var factory: OkHttpClientFactory? = null

  @JvmStatic
  fun setOkHttpClientFactory(factory: OkHttpClientFactory) {
    this.factory = factory
  }

  @JvmStatic
  fun createClient(): OkHttpClient = factory?.createNewNetworkModuleClient() ?: createClientBuilder().build()

  @JvmStatic
  fun createClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
}
