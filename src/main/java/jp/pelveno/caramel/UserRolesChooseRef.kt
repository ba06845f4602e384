/*
 * Binds UserRolesController.choose to one controller as a one-argument function that passes the
 * role string to choose.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

private class UserRolesChooseRef(
    controller: Any?,
) : FunctionReferenceImpl(
    1, controller, UserRolesController::class.java, "choose", "choose(Ljava/lang/String;)V", 0
), (String) -> Any? {
    override fun invoke(p1: String) {
        (receiver as UserRolesController).choose(p1)
    }
}
