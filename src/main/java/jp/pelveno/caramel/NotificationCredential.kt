/*
 * Holds a registered device's id, secret, account and expiry; token joins id and secret with a
 * dot.
 */
package jp.pelveno.caramel

data class NotificationCredential(
    val deviceId: String,
    val secret: String,
    val accountId: String,
    val expiresAt: Long,
) {
    val token get() = "$deviceId.$secret"
}
