/*
 * Binds UserRolesController.confirm to one controller as a zero-argument function that calls
 * confirm on invoke.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

private class UserRolesConfirmRef(
    controller: Any?,
) : FunctionReferenceImpl(
    0, controller, UserRolesController::class.java, "confirm", "confirm()V", 0
), () -> Any? {
    override fun invoke() {
        (receiver as UserRolesController).confirm()
    }
}
