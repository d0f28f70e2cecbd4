/*
 * Stand-in for Expo's module API: the exceptions that modules throw to reject a call.
 */
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : Exception("The React context has been lost")
}
