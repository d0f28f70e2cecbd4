/*
 * Ignores its arguments and returns TmbBiometricKeys.hasKey()'s result unchanged.
 */
package expo.modules.tmbsecurity

class HasKeyFunction : (Array<out Any?>) -> Any {
    override fun invoke(args: Array<out Any?>): Any {
        return TmbBiometricKeys.hasKey()
    }
}
