/*
 * Keeps one notification credential as a four-field JSON record under a single fixed key in its
 * own CredentialVault. Write replaces that record, and clear deletes it.
 */
package jp.pelveno.caramel

import android.content.Context
import org.json.JSONObject

/** The device's drive-notification credential, encrypted in a CredentialVault. */
class NotificationVault(context: Context) {
    private val vault = CredentialVault(context, "drive-notifications")

    /**
     * getString and getLong throw if a field is missing, so a record without all four fields fails
     * instead of returning null.
     */
    fun read(): NotificationCredential? = vault.read(KEY)?.let {
        NotificationCredential(it.getString("device_id"), it.getString("secret"), it.getString("account_id"), it.getLong("expires_at"))
    }

    fun write(credential: NotificationCredential) = vault.write(
        KEY,
        JSONObject()
            .put("device_id", credential.deviceId)
            .put("secret", credential.secret)
            .put("account_id", credential.accountId)
            .put("expires_at", credential.expiresAt),
    )

    fun clear() = vault.delete(KEY)

    private companion object {
        const val KEY = "credential"
    }
}
