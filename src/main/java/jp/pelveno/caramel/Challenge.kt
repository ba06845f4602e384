/*
 * Pairs an id with a nonce as one immutable value compared by both fields.
 */
package jp.pelveno.caramel

data class Challenge(val id: String, val nonce: String)
