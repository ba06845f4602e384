package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An existing share on a drive resource. */
@Serializable
data class DriveShare(
    val id: String,
    @SerialName("share_type") val shareType: Int,
    val recipient: String,
    @SerialName("display_name") val displayName: String,
    val permissions: Int,
    val label: String,
    val url: String,
    @SerialName("password_protected") val passwordProtected: Boolean,
    val expiration: String,
    @SerialName("can_edit") val canEdit: Boolean,
)
