/*
 * Exposes controller.audit.synchronize as a suspending extension on the activity.
 */
package jp.pelveno.caramel

internal suspend fun MainActivity.synchronizeAudit() {
    controller.audit.synchronize()
}
