/*
 * Pairs an account string with a bearer value; equality compares both.
 */
package jp.pelveno.caramel

data class AuditOwner(
    val account: String,
    val bearer: String
)
