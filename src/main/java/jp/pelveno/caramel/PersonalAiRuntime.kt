/*
 * Contract for an AI backend in which most members have defaults, so an implementation must supply
 * only connection, disconnect and cancel. Features not implemented either report false through
 * their support flags or throw an error carrying a user message. Adding an account reuses
 * connection with login set, and closing the runtime cancels it.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

interface PersonalAiRuntime : AutoCloseable {
    /**
     * This getter has no backing field, so every access builds a new in-memory store unless an
     * implementation overrides it.
     */
    val conversations: AiConversationStore get() = MemoryAiConversationStore()
    /** By default a file is read whole as a reference image. */
    fun inspectFile(source: AiFileSource, arguments: JsonObject, check: () -> Unit): AiFileRead {
        // The read limit matches the 16 MiB cap in aiReferenceImage. A file that is not PNG, JPEG,
        // GIF or WebP makes that call throw.
        val image = aiReferenceImage(source.name, source.bytes(16_777_216L, check))
        val info = buildJsonObject {
            put("name", source.name)
            put("method", "image")
            put("next", JsonNull)
        }
        return AiFileRead(info, listOf(image))
    }
    val documentsSupported: Boolean get() = false
    val multipleAccounts: Boolean get() = false
    fun configure(effort: String) {}
    fun connection(account: String, login: Boolean, progress: (String) -> Unit): AiConnection
    fun disconnect(account: String)
    fun cancel()
    val imagesSupported: Boolean get() = false
    fun generateImage(account: String, model: String, prompt: String, progress: (String) -> Unit): ByteArray =
        error("画像生成へ接続できません。")
    fun generateImageWithReferences(
        account: String,
        model: String,
        prompt: String,
        references: List<AiReferenceImage>,
        progress: (String) -> Unit,
    ): ByteArray {
        // The default accepts only an empty reference list and then falls back to plain
        // generation. Implementations that can use references must override this.
        require(references.isEmpty())
        return generateImage(account, model, prompt, progress)
    }
    fun knowledgeContext(request: String): String = ""
    fun readKnowledge(arguments: JsonObject): JsonElement = error("同梱実装資料を確認できません。")
    fun runTools(
        account: String,
        model: String,
        prompt: String,
        web: Boolean,
        files: List<AiReferenceImage>,
        tools: List<AiToolDefinition>,
        progress: (String) -> Unit,
        execute: (AiToolCall) -> AiToolReply,
    ): String = error("実行工具に対応したアプリへ更新してください。")
    fun frontendDesign(): JsonElement = error("同梱frontend-designを確認できません。")
    fun renderPdf(title: String, content: String): ByteArray = error("PDFの作成には対応していません。")
    fun work(event: AiWorkEvent) {}
    fun addAccount(account: String, progress: (String) -> Unit): AiConnection = connection(account, true, progress)
    fun selectAccount(account: String, registration: String): AiConnection = error("接続を選び直してください。")
    fun acknowledge(account: String) {}
    /**
     * Closing the runtime is the same as cancelling it.
     */
    override fun close() = cancel()
}
