/*
 * Reveals the stored AI notification target once a profile and session exist; until then the
 * target is kept for a later call.
 */
package jp.pelveno.caramel

internal suspend fun MainActivity.revealAiNotification() {
    val target = aiNotificationTarget
    if (target != null && controller.screen.profile != null && controller.aiState.sessionId.isNotEmpty()) {
        controller.ai.revealRequest(target.first, target.second)
        aiNotificationTarget = null
    }
}
