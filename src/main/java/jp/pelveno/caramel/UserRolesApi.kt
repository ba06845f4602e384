/*
 * Wraps CaramelApi calls that list administered accounts and submit role or lifecycle changes.
 * list turns each item into a RoleUser, throwing ContractError on any inconsistent record or
 * repeated email. change and lifecycle send the user's current role, plus status and version for
 * lifecycle, as expectations beside the requested change. Both return the server's updated flag,
 * so the RoleUser passed in should come from list.
 */
package jp.pelveno.caramel

import org.json.JSONObject

/**
 * Administrator account management: role changes and lifecycle controls.
 * A `/v1/admin/users` response with more than 1000 accounts is rejected;
 * the list is returned together with the server's truncation flag.
 */
internal class UserRolesApi(private val api: CaramelApi) {

    fun list(token: String): Pair<List<RoleUser>, Boolean> {
        val body = JSONObject(
            api.get(
                "/v1/admin/users?include_roles=true&include_lifecycle=true",
                token,
                2097152,
            ),
        )
        val items = body.getJSONArray("items")
        // This throws IllegalArgumentException, unlike the ContractError thrown for bad items.
        require(items.length() <= 1000)
        val targetIdPattern = Regex("[A-Za-z0-9_-]{1,128}")
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            // A missing, null or blank lifecycle_version becomes null.
            val user = RoleUser(
                email = item.getString("email"),
                name = item.getString("display_name"),
                accountId = if (item.isNull("account_id")) null else item.getString("account_id"),
                status = item.getString("status"),
                role = item.getString("role"),
                targetId = item.getString("role_target_id"),
                lifecycleVersion = if (item.isNull("lifecycle_version")) null else item.getString("lifecycle_version").takeIf(String::isNotBlank),
            )
            // Pending invites must lack account_id, while registered or disabled users need one
            // equal to role_target_id; e.g. status pending with an account_id fails.
            val invitedNeedsNoAccount = user.status == "pending"
            // Any single failed check rejects the whole response, and a present lifecycleVersion
            // must be 64 lowercase hex characters.
            if (!user.email.contains('@') ||
                user.role !in setOf("user", "admin") ||
                !targetIdPattern.matches(user.targetId) ||
                user.status !in setOf("registered", "disabled", "pending") ||
                (user.accountId == null) != invitedNeedsNoAccount ||
                (user.accountId != null && user.accountId != user.targetId) ||
                (user.lifecycleVersion != null && !user.lifecycleVersion.matches(Regex("[a-f0-9]{64}")))
            ) throw ContractError()
            user
        }.also {
            // Emails must be unique; e.g. three items where two share an email give a distinct
            // size of 2, not 3, and throw.
            if (it.map(RoleUser::email).distinct().size != it.size) throw ContractError()
        } to body.getBoolean("truncated")
    }

    fun change(user: RoleUser, role: String, token: String): Boolean {
        // Any other role throws IllegalArgumentException before a request is made.
        require(role in setOf("user", "admin"))
        return JSONObject(
            api.post(
                "/v1/admin/users/role",
                JSONObject()
                    .put("email", user.email)
                    .put("target_id", user.targetId)
                    .put("expected_role", user.role)
                    .put("role", role)
                    .toString(),
                token,
            ),
        ).getBoolean("updated")
    }

    fun lifecycle(user: RoleUser, action: String, token: String): Boolean {
        // requireNotNull below throws for a user whose lifecycleVersion is null, so no lifecycle
        // action can be sent for them.
        require(action in setOf("disable", "enable", "delete"))
        return JSONObject(
            api.post(
                "/v1/admin/users/lifecycle",
                JSONObject()
                    .put("email", user.email)
                    .put("target_id", user.targetId)
                    .put("expected_role", user.role)
                    .put("expected_status", user.status)
                    .put("expected_version", requireNotNull(user.lifecycleVersion))
                    .put("action", action)
                    .toString(),
                token,
            ),
        ).getBoolean("updated")
    }
}
