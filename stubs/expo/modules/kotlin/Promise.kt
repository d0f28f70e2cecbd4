/*
 * Stand-in for Expo's module API: the promise handed to an async function whose last parameter is
 * a Promise.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
