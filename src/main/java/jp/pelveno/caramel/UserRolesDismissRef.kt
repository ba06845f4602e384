/*
 * Binds UserRolesController.dismiss to one controller as a zero-argument function that calls
 * dismiss on invoke.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

private class UserRolesDismissRef(
    controller: Any?,
) : FunctionReferenceImpl(
    0, controller, UserRolesController::class.java, "dismiss", "dismiss()V", 0
), () -> Any? {
    override fun invoke() {
        (receiver as UserRolesController).dismiss()
    }
}
