/*
 * Stand-in for the Expo host's part: it hands the module its AppContext, runs OnCreate, and calls
 * an AsyncFunction by name with JS values (String, Double for every number, List, Map) on a
 * background thread. The promise is resolved with the body's result, left to the body when its
 * last parameter is a Promise, and rejected with a code and the message when the body throws.
 */
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

import java.util.concurrent.CompletableFuture

import kotlin.concurrent.thread

/** A rejected promise, as the JS side sees it. */
class PromiseRejection(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class ModuleHost(module: Module, appContext: AppContext) {
  private val definition = module.also { it.appContext = appContext }.definition()

  fun create() {
    definition.onCreate?.invoke()
  }

  /** Completes with the resolved value, or exceptionally with a [PromiseRejection]. */
  fun call(name: String, args: List<Any?>): CompletableFuture<Any?> {
    val future = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        future.complete(if (value == Unit) null else value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        future.completeExceptionally(PromiseRejection(code, message, cause))
      }
    }
    val function = definition.asyncFunctions[name]
      ?: return future.also { promise.reject("ERR_FUNCTION_NOT_FOUND", "No function $name", null) }
    thread(isDaemon = true) {
      try {
        val jsArgs = function.argTypes.size - if (function.takesPromise) 1 else 0
        require(args.size == jsArgs) { "$name takes $jsArgs arguments, got ${args.size}" }
        if (function.takesPromise) function.body(args + promise) else promise.resolve(function.body(args))
      } catch (e: Throwable) {
        promise.reject(e.javaClass.simpleName, e.message, e)
      }
    }
    return future
  }
}
