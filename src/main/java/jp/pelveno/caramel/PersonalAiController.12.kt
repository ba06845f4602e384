package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

class PersonalAiController(private val snapshot: () -> AiSnapshot) : AutoCloseable {
    /**
     * Null when nothing is pending; otherwise pairs the captured snapshot with its JSON object.
     */
    private var pending: Pair<AiSnapshot, JsonObject>? = null

    // Describes one pending UI operation and the checkpoint it may resume from.
    private data class UiPending(val start: AiSnapshot, val sessionId: String, val requestId: String, val operation: AiOperation, val checkpoint: JsonObject?)
}
