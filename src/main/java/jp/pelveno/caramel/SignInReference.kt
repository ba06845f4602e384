/*
 * Wraps a MainActivity as a no-argument function that calls signIn.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SignInReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        MainActivity::class.java,
        "signIn",
        "signIn()V",
        0,
    ),
    () -> Any? {
    /**
     * A receiver that is not a MainActivity throws ClassCastException only when invoked.
     */
    override fun invoke() {
        (receiver as MainActivity).signIn()
    }
}
