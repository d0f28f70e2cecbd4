/*
 * Ignores its arguments, calls TmbBiometricKeys.delete(), then returns Unit to satisfy the
 * non-null Any result.
 */
package expo.modules.tmbsecurity

class DeleteKeyFunction : (Array<out Any?>) -> Any {
    override fun invoke(args: Array<out Any?>): Any {
        TmbBiometricKeys.delete()
        return Unit
    }
}
