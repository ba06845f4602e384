/*
 * Clears controller resources, then refreshes storage only when a scope is set.
 */
package jp.pelveno.caramel

internal suspend fun MainActivity.refreshResources() {
    controller.resources.clear()
    if (controller.screen.scope != null) controller.resources.refreshStorage()
}
