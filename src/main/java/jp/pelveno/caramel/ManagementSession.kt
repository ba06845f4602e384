/*
 * Wraps a single ID token string in an immutable data-class value.
 */
package jp.pelveno.caramel

data class ManagementSession(
    val idToken: String,
)
