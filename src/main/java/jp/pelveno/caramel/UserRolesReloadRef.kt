/*
 * Binds UserRolesController.reload to one controller as a zero-argument function that calls reload
 * on invoke.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

private class UserRolesReloadRef(
    controller: Any?,
) : FunctionReferenceImpl(
    0, controller, UserRolesController::class.java, "reload", "reload()V", 0
), () -> Any? {
    override fun invoke() {
        (receiver as UserRolesController).reload()
    }
}
