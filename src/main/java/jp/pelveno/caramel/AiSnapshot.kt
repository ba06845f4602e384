/*
 * Pairs an account and epoch with a required view and an optional context.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

data class AiSnapshot(
    val account: String,
    val epoch: String,
    val context: JsonObject?,
    val view: JsonObject
)
