/*
 * Holds an account's email, name, Drive scopes, account id and role.
 */
package jp.pelveno.caramel

/**
 * accountId comes from the first scope's context, or is empty when there are no scopes.
 */
data class Profile(
    val email: String, val name: String, val scopes: List<DriveScope>,
    val accountId: String = scopes.firstOrNull()?.context?.accountId.orEmpty(), val role: String = "user",
)
