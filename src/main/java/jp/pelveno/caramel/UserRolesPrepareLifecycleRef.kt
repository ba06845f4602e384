/*
 * Binds UserRolesController.prepareLifecycle to one controller as a one-argument function that
 * passes the action name unchanged to prepareLifecycle.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

private class UserRolesPrepareLifecycleRef(
    controller: Any?,
) : FunctionReferenceImpl(
    1, controller, UserRolesController::class.java, "prepareLifecycle", "prepareLifecycle(Ljava/lang/String;)V", 0
), (String) -> Any? {
    override fun invoke(p1: String) {
        (receiver as UserRolesController).prepareLifecycle(p1)
    }
}
