/*
 * Binds UserRolesController.save to one controller as a zero-argument function that calls save on
 * invoke.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

private class UserRolesSaveRef(
    controller: Any?,
) : FunctionReferenceImpl(
    0, controller, UserRolesController::class.java, "save", "save()V", 0
), () -> Any? {
    override fun invoke() {
        (receiver as UserRolesController).save()
    }
}
