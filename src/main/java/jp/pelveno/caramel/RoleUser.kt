package jp.pelveno.caramel

/** Account listed under a role. */
data class RoleUser(val email: String, val name: String, val accountId: String?, val status: String, val role: String, val targetId: String, val lifecycleVersion: String? = null)
