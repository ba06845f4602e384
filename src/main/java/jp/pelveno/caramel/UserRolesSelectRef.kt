/*
 * Binds UserRolesController.select to one controller as a one-argument function that passes the
 * given RoleUser to select on invoke.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

private class UserRolesSelectRef(
    controller: Any?,
) : FunctionReferenceImpl(
    1, controller, UserRolesController::class.java, "select", "select(Ljp/pelveno/caramel/RoleUser;)V", 0
), (jp.pelveno.caramel.RoleUser) -> Any? {
    override fun invoke(p1: jp.pelveno.caramel.RoleUser) {
        (receiver as UserRolesController).select(p1)
    }
}
