/*
 * Serializable, immutable record of one chat session: its messages, unsent draft and model
 * choices.
 */
package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Defaults are evaluated at each construction, so every new session gets its own random id and
 * current timestamp.
 */
@Serializable
data class AiSession(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "新しい会話",
    val updatedAt: Long = System.currentTimeMillis(),
    val messages: List<AiChatMessage> = emptyList(),
    val draft: String = "",
    val revision: Long = 0L,
    val checkpoint: JsonObject? = null,
    val model: String = "",
    val modelEfforts: Map<String, String> = emptyMap()
)
