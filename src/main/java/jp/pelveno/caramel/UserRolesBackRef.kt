/*
 * Binds UserRolesController.back to one controller as a zero-argument function that calls back on
 * invoke.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

private class UserRolesBackRef(
    controller: Any?,
) : FunctionReferenceImpl(
    0, controller, UserRolesController::class.java, "back", "back()V", 0
), () -> Any? {
    override fun invoke() {
        (receiver as UserRolesController).back()
    }
}
