/*
 * Exposes controller.ai.synchronize as a suspending extension on the activity.
 */
package jp.pelveno.caramel

internal suspend fun MainActivity.synchronizeAi() {
    controller.ai.synchronize()
}
