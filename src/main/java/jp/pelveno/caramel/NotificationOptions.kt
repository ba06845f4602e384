/*
 * Notification preferences: off by default, all known kinds selected, names hidden.
 */
package jp.pelveno.caramel

data class NotificationOptions(
    val enabled: Boolean = false,
    val kinds: Set<String> = notificationKinds.keys,
    val showNames: Boolean = false,
)
