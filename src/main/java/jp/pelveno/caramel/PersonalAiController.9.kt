package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PersonalAiController(
    private val snapshot: () -> AiSnapshot?,
    private val execute: (JsonObject) -> JsonElement,
    private val refresh: () -> Unit,
    private val ui: (() -> Unit) -> Unit,
    private val saveImage: (AiSnapshot, AiImage, String, () -> Unit, (String) -> Unit) -> JsonElement,
) : AutoCloseable {
    @Volatile private var state = AiState()
    private val history = mutableListOf<AiChatMessage>()
    @Volatile private var session = AiSession()
    private var pending: Pair<AiSnapshot, JsonObject>? = null
    private var pendingRequest: String? = null

    fun continueRequest() {
        // Without a checkpoint there is nothing to continue, so the call does nothing.
        val checkpoint = session.checkpoint ?: return
        // Only continue when the checkpoint allows it and still belongs to the current drive.
        check(checkpoint["safeToContinue"] == JsonPrimitive(true) && checkpoint["context"] == snapshot()?.context) {
            "対象が変わっています。結果を照合してから依頼してください。"
        }
        send(checkpoint.getValue("request").jsonPrimitive.content, continuationCheckpoint = checkpoint)
    }

    fun checkInterrupted(messageId: String) {
        // single throws unless exactly one interrupted message has this id.
        val message = synchronized(history) { history.single { it.id == messageId && it.interrupted } }
        // The prefix counts toward the 16,000-character limit, so the record is cut to fit what
        // remains.
        send("中断した依頼の結果を読み取り専用で照合してください。過去の記録：${message.text}\n${message.operations}".take(16_000), true)
    }

    fun saveGenerated(image: AiImage, folder: String) {
        launch("ファイルの保存先を確認しています") { start, epoch ->
            check(state.images.any { it.id == image.id })
            saveImage(start, artifact(image), folder, { current(start, epoch) }, { progress(start, epoch, it) })
            current(start, epoch)
            markArtifact(image.id, "Xdriveへ保存済み")
            publish { it.copy(status = "保存完了", modal = null) }
            ui(refresh)
        }
    }

    fun openImageFolders(image: AiImage, folder: JsonObject? = null, parents: List<JsonObject> = emptyList()) {
        launch("保存先フォルダーを確認しています") { start, epoch ->
            check(state.images.any { it.id == image.id })
            val context = start.context ?: error("ドライブを選んでください。")

            // Lists the drive root when no target folder is given, otherwise the folder's files.
            fun listing(target: JsonObject?, drive: JsonObject, cursor: JsonElement? = null, snapshotId: JsonElement? = null): JsonObject {
                current(start, epoch)
                return execute(buildJsonObject {
                    put("action", if (target == null) "root" else "files")
                    put("arguments", buildJsonObject {
                        put("context", drive)
                        put("request_id", UUID.randomUUID().toString())
                        if (target != null) {
                            put("folder_id", target.getValue("file_id"))
                            put("path", target.getValue("path"))
                            // A JSON null cursor or snapshot is treated as absent. The root
                            // listing never sends either one.
                            if (cursor != null && cursor != JsonNull) put("cursor", cursor)
                            if (snapshotId != null && snapshotId != JsonNull) put("snapshot_id", snapshotId)
                        }
                    })
                }).jsonObject
            }

            var page = listing(folder, context)
            val opened = page.getValue("folder").jsonObject
            val entries = page.getValue("entries").jsonArray.map { it.jsonObject }.toMutableList()
            val seen = mutableSetOf<String>()
            // Follow the cursors; a repeated cursor or too many entries aborts the listing.
            while (page["next_cursor"] != null && page["next_cursor"] != JsonNull) {
                val cursor = page.getValue("next_cursor")
                // This check runs before each fetch, so the last page can still push the list past
                // 10,000 entries. The limit only stops further requests. Cursors are compared by
                // their JSON text.
                check(seen.add(cursor.toString()) && entries.size < 10_000)
                current(start, epoch)
                val arguments = buildJsonObject {
                    put("context", context)
                    put("request_id", UUID.randomUUID().toString())
                    put("folder_id", opened.getValue("file_id"))
                    put("path", opened.getValue("path"))
                    put("cursor", cursor)
                    // The snapshot_id comes from the page that issued the cursor, so each request
                    // continues the listing that produced it.
                    put("snapshot_id", page.getValue("snapshot_id"))
                }
                page = execute(buildJsonObject {
                    put("action", "files")
                    put("arguments", arguments)
                }).jsonObject
                entries += page.getValue("entries").jsonArray.map { it.jsonObject }
            }
            current(start, epoch)
            publish {
                it.copy(
                    status = "保存先を選択してください",
                    modal = AiImageFolders(image, opened, entries.filter { entry -> entry["kind"] == JsonPrimitive("folder") }, parents),
                )
            }
        }
    }

    fun closeImageFolders() = publish { it.copy(modal = null) }

    fun saveLocal(image: AiImage, write: () -> Unit) {
        launch("端末へ保存しています") { start, epoch ->
            check(state.images.any { it.id == image.id })
            current(start, epoch)
            write()
            current(start, epoch)
            markArtifact(image.id, "端末へ保存済み")
            publish { it.copy(status = "保存完了") }
        }
    }

    fun confirmDelete() {
        // Clearing pending before launching means a second confirmation finds nothing and returns
        // without running the operation again.
        val pending = this.pending ?: return
        this.pending = null
        val pendingRequest = this.pendingRequest
        this.pendingRequest = null
        // The checkpoint is captured when the user confirms, not when the launched block runs.
        val checkpoint = session.checkpoint
        launch("確認した操作を実行しています") { start, epoch ->
            val (requested, body) = pending
            // The stored body runs only if the drive context at launch still matches the one it
            // was prepared for.
            check(requested.context == start.context)
            current(start, epoch)
            execute(body)
            current(start, epoch)
            publish { it.copy(status = "操作が完了しました") }
            if (pendingRequest != null) send(pendingRequest, continuationCheckpoint = checkpoint)
        }
    }
}
