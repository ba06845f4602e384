package jp.pelveno.caramel

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/*
 * This file shows part of the PersonalAiController class. It holds the step
 * executor that runs one requested AI action and records its outcome.
 *
 * Members used here and declared in other parts of the class:
 *   private fun updateRequest(status: String? = null, assistantText: String? = null, operation: AiOperation? = null, artifacts: List<AiImage>? = null, question: AiQuestion? = null)
 *   private fun rememberMessage(role: String, text: String)
 *   fun artifact(image: AiImage): AiImage
 *   private fun requestArtifacts(id: String): List<AiImage>
 *   private fun markArtifact(id: String, receipt: String)
 *   private fun publish(transform: (AiState) -> AiState)
 *   private fun current(start: AiSnapshot, epoch: Long)
 *   private fun progress(start: AiSnapshot, epoch: Long, text: String)
 *   source, inspect, retainImages, compactImages, awaitUiOperation, close
 *   companion object Companion (READ_ACTIONS, failureMessage, redact, destructive, actionLabel)
 *   private class UiPending
 * The session is assigned in an init block in another part.
 */
class PersonalAiController internal constructor(
    private val runtime: PersonalAiRuntime,
    private val execute: (JsonObject) -> JsonElement,
    private val localActions: Map<String, (JsonObject) -> Unit>,
    private val ui: (() -> Unit) -> Unit,
    private val saveImage: (AiSnapshot, AiImage, String, () -> Unit, (String) -> Unit) -> JsonElement,
    private val readReference: (AiSnapshot, String, () -> Unit) -> AiReferenceImage,
    private val clientActions: Map<String, (JsonObject, () -> Unit) -> JsonElement>,
) : AutoCloseable
{
    // A planned action waiting for confirmation, paired with the snapshot it was planned against.
    // It is null when nothing is pending.
    private var pending: Pair<AiSnapshot, JsonObject>? = null
    // The request that owns pending.
    private var pendingRequest: String? = null

    private val history = mutableListOf<AiChatMessage>()

    // Set here and read later when the screen operation finishes, so it is volatile.
    @Volatile private var uiPending: UiPending? = null

    @Volatile private var session: AiSession

    private val webReader = AiPublicWeb(runtime)
    // Reference images kept for inference, keyed by id. use_reference_images narrows it to the
    // chosen ids.
    private val preparedImages = mutableMapOf<String, AiReferenceImage>()
    private val requestFiles = mutableMapOf<String, AiAttachment>()

    // Runs one model-requested action for the request and returns true when the loop may continue
    // with the result appended to builder. It returns false when the request must stop and wait
    // for the user: a question, a confirmation or a screen operation. Rejected arguments and
    // failed checks throw, except that read_file and read_website failures are recorded and
    // returned as text.
    private fun executeStep(
        requestId: String,
        builder: StringBuilder,
        retainedReferences: Ref.ObjectRef<List<AiReferenceImage>>,
        modelOutputHasSideEffect: Boolean,
        startingSnapshot: AiSnapshot,
        requestEpoch: Long,
        pendingArtifacts: List<AiFileReference>,
        webEnabled: Boolean,
        images: MutableList<AiImage>,
        imageGenerationCount: Ref.IntRef,
        message: String,
        actionSchemas: Map<String, JsonObject>,
        permissions: JsonObject,
        action: String,
        args: JsonObject,
        reply: String,
    ): Boolean {
        if (action == "read_conversation") {
            // Only request_id and offset are accepted, and any other key is rejected. The offset
            // pages through the text and defaults to 0.
            require(args.keys.all { it == "request_id" || it == "offset" })
            val filter = args["request_id"]?.jsonPrimitive?.content
            val offset = args["offset"]?.jsonPrimitive?.int ?: 0
            // When the filter names the running request, the raw builder transcript is paged
            // instead of history, because this request's messages are not finalized there yet. The
            // JSON mapping below applies only to the history branch.
            val readable = if (filter == requestId) builder.toString() else synchronized(history) {
                history.filter { filter == null || it.requestId == filter }
            }.map { message ->
                buildJsonObject {
                    put("role", message.role)
                    put("request_id", message.requestId.orEmpty())
                    put("text", message.text)
                    put("artifacts", JsonArray((message.images + message.attachments).map { image ->
                        buildJsonObject {
                            put("id", image.id)
                            put("name", image.name)
                            put("mime", image.mime)
                            put("saved", image.saved)
                        }
                    }))
                    put("operations", JsonArray(message.operations.map { operation ->
                        buildJsonObject {
                            put("name", operation.name)
                            put("status", operation.status)
                            put("target", operation.target)
                            put("summary", operation.summary)
                        }
                    }))
                }
            }.let(::JsonArray).toString()
            builder.appendLine()
                .append("read_conversation：${aiReadPage("この会話の保存記録", readable, offset).data}")
            updateRequest(
                operation = AiOperation(
                    name = action,
                    status = "completed",
                    summary = "会話の保存記録をページ単位で取得しました。",
                    endedAt = System.currentTimeMillis(),
                )
            )
            return true
        } else if (action == "use_reference_images") {
            require(args.keys == setOf("ids"))
            val ids = args.getValue("ids").jsonArray.map { it.jsonPrimitive.content }
            // At most 32 ids, with no duplicates.
            require(ids.size <= 32 && ids.distinct().size == ids.size)
            // Prepared images win over request images. singleOrNull also rejects an id that
            // appears more than once among the images.
            val references = ids.map { id ->
                preparedImages[id] ?: images.singleOrNull { it.id == id }
                    ?.let(::artifact)
                    ?.let { aiReferenceImage(it.name, it.png) }
                    ?: throw IllegalStateException("画像IDを現在の読取結果で確認してください。")
            }
            // Caps the total reference bytes at 32 MiB (33,554,432). The sum is taken as Long so
            // that adding the sizes cannot overflow Int.
            require(references.sumOf { it.bytes.size.toLong() } <= 32L * 1024 * 1024)
            retainedReferences.element = references
            // Drops every prepared image that was not chosen. Those images must be read again from
            // their source before they can be referenced.
            preparedImages.keys.retainAll(ids.toSet())
            builder.appendLine().append(
                "use_reference_images：推論の実画像を${ids.size}枚へ変更しました。" +
                    "対象外の画像は元資料から再読取できます。"
            )
            val result = "推論の参照画像を${ids.size}枚にしました。"
            updateRequest(operation = AiOperation(
                name = action,
                status = "completed",
                summary = result,
                endedAt = System.currentTimeMillis()
            ))
            return true
        } else if (action == "ask_user") {
            require(args.keys == setOf("question", "options"))
            val question = args.getValue("question").jsonPrimitive.content.trim()
            val options = args.getValue("options").jsonArray.map { it.jsonPrimitive.content.trim() }
            // The question must be 1 to 1,200 characters after trimming. It needs 2 to 8 distinct
            // options, each 1 to 200 characters.
            require(question.length in 1..1_200 && options.size in 2..8 &&
                options.distinct().size == options.size && options.all { it.length in 1..200 })
            rememberMessage("assistant", "$question\n候補：${options.joinToString(" / ")}")
            // Each question gets a random id so that an answer can be tied to this prompt.
            val prompt = AiQuestion(java.util.UUID.randomUUID().toString(), question, options)
            updateRequest(status = "attention", question = prompt)
            publish { it.copy(status = "回答待ち", assistantText = "", question = prompt) }
            return false
        } else if (action == "frontend_design") {
            require(args.isEmpty())
            // The bundled design guide is served only when documents are supported and never
            // during result verification.
            check(runtime.documentsSupported)
            check(!modelOutputHasSideEffect)
            val operation = AiOperation(name = action)
            updateRequest(operation = operation)
            val guide = runtime.frontendDesign()
            current(startingSnapshot, requestEpoch)
            builder.appendLine().append("frontend_design：$guide")
            rememberMessage("tool", "frontend-designの同梱原文と版を取得しました。")
            updateRequest(operation = operation.copy(
                status = "completed",
                summary = "制作指針を取得しました。実資料と依頼に合わせて制作します。",
                endedAt = System.currentTimeMillis(),
            ))
            return true
        } else if (action == "read_knowledge") {
            val operation = AiOperation(name = action)
            updateRequest(operation = operation)
            val knowledge = runtime.readKnowledge(args)
            current(startingSnapshot, requestEpoch)
            builder.appendLine().append("read_knowledge：$knowledge")
            updateRequest(operation = operation.copy(
                status = "completed",
                summary = "同梱資料の実内容を確認しました。",
                endedAt = System.currentTimeMillis(),
            ))
            return true
        } else if (action == "read_file" || action == "read_website") {
            // The recorded target prefers file_id, then url, and is empty when neither is given.
            val target = args["file_id"]?.jsonPrimitive?.content
                ?: args["url"]?.jsonPrimitive?.content.orEmpty()
            var readOperation = AiOperation(name = action, target = target)
            updateRequest(operation = readOperation)
            try {
                val result = when (action) {
                    "read_file" -> {
                        // Without an explicit file_id, this falls back to the pending artifact
                        // only when there is exactly one.
                        val fileId = args["file_id"]?.jsonPrimitive?.content
                            ?: pendingArtifacts.singleOrNull()?.id
                            ?: throw IllegalStateException("読取対象を指定してください。")
                        val source = source(images, startingSnapshot, requestEpoch, fileId)
                        inspect(startingSnapshot, requestEpoch, source, args)
                    }
                    else -> if (webEnabled) {
                        require(args.keys == setOf("url"))
                        webReader.read(args.getValue("url").jsonPrimitive.content) {
                            current(startingSnapshot, requestEpoch)
                        }
                    } else {
                        throw IllegalStateException("Web検索が無効です。")
                    }
                }
                retainImages(retainedReferences, requestId, result.images)
                builder.appendLine().append("$action：${result.data}\n実画像ID：${preparedImages.keys}")
                rememberMessage("tool", "$action：${result.data}")
                updateRequest(operation = readOperation.copy(
                    status = "completed",
                    summary = "実資料を取得しました。",
                    endedAt = System.currentTimeMillis(),
                ))
            } catch (exception: Exception) {
                current(startingSnapshot, requestEpoch)
                builder.appendLine().append("$action：読取失敗・未読。${failureMessage(exception.message)}")
                updateRequest(operation = readOperation.copy(
                    status = "failed",
                    summary = failureMessage(exception.message),
                    endedAt = System.currentTimeMillis(),
                ))
            }
            return true
        } else if (action == "save_attachment") {
            check(!modelOutputHasSideEffect) {
                "結果の照合中に添付は保存しません。"
            }
            require(args.keys == setOf("file_id", "folder_id"))
            val fileId = args.getValue("file_id").jsonPrimitive.content
            val image = synchronized(history) {
                // Attachments are searched across the whole conversation and deduplicated by id,
                // so the same file remembered twice still resolves.
                history.flatMap { it.attachments }.distinctBy { it.id }
                    .singleOrNull { it.id == fileId }
            } ?: throw IllegalStateException("保存する添付を会話で確認してください。")
            val artifact = artifact(image)
            var saveOperation = AiOperation(name = action, status = "executing", target = image.name)
            updateRequest(operation = saveOperation)
            val result = saveImage(
                startingSnapshot,
                artifact,
                args.getValue("folder_id").jsonPrimitive.content,
                { current(startingSnapshot, requestEpoch) },
                { progress(startingSnapshot, requestEpoch, it) },
            )
            current(startingSnapshot, requestEpoch)
            // Anything other than an explicit saved=true means the save may or may not have
            // happened, so it is reported as outcome_unknown. A non-object result throws here as
            // well.
            if (result.jsonObject["saved"] != JsonPrimitive(true)) throw IllegalStateException("outcome_unknown")
            builder.appendLine().append("save_attachment：$result")
            rememberMessage("tool", "save_attachment：$result")
            updateRequest(operation = saveOperation.copy(
                status = "completed",
                summary = "添付「${image.name}」の保存を確認しました。",
                endedAt = System.currentTimeMillis(),
            ))
            return true
        } else if (action in clientActions) {
            // During result verification only the settings read may run. Every other client action
            // has side effects.
            check(!modelOutputHasSideEffect || action == "app_settings_read") {
                "結果の照合中に設定は変更できません。"
            }
            // Only the current settings are read now. The requested change is stored in pending
            // together with the snapshot and is applied only after the user confirms.
            if (action == "app_settings_update") {
                // The change waits for the user's confirmation; only the current settings are read now.
                val currentSettings = clientActions.getValue("app_settings_read")(JsonObject(emptyMap())) {
                    current(startingSnapshot, requestEpoch)
                }
                pending = startingSnapshot to buildJsonObject {
                    put("action", action)
                    put("arguments", args)
                }
                pendingRequest = requestId
                updateRequest(
                    status = "attention",
                    assistantText = reply,
                    operation = AiOperation(
                        name = action,
                        status = "confirmation",
                        summary = "本人の設定変更確認を待っています。",
                    ),
                )
                publish {
                    it.copy(
                        status = "設定変更の確認待ち",
                        assistantText = reply,
                        confirmationText = "現在の設定：$currentSettings\n変更内容：$args",
                    )
                }
                return false
            }
            val operation = AiOperation(name = action, status = "executing")
            updateRequest(operation = operation)
            // A failure is recorded on the operation and then rethrown, so the caller still sees
            // the original exception.
            val result = try {
                clientActions.getValue(action)(args) { current(startingSnapshot, requestEpoch) }
            } catch (exception: Exception) {
                updateRequest(operation = operation.copy(
                    status = "failed",
                    summary = failureMessage(exception.message),
                    endedAt = System.currentTimeMillis(),
                ))
                throw exception
            }
            current(startingSnapshot, requestEpoch)
            // The result is redacted before it reaches either the transcript or the remembered
            // history.
            builder.appendLine().append("$action：${redact(result)}")
            rememberMessage("tool", "$action：${redact(result)}")
            updateRequest(operation = operation.copy(
                status = "completed",
                summary = "本人端末の実結果を確認しました。",
                endedAt = System.currentTimeMillis(),
            ))
            return true
        } else if (action == "create_document" && runtime.documentsSupported && !modelOutputHasSideEffect) {
            val operation = AiOperation(name = action)
            updateRequest(operation = operation)
            // Only these keys are allowed. format, title and content are also required, because
            // getValue throws when one is missing.
            require(args.keys.all { it in setOf("format", "title", "content", "folder_id") })
            val title = args.getValue("title").jsonPrimitive.content
            val document = createAiDocument(
                format = args.getValue("format").jsonPrimitive.content,
                title = title,
                content = args.getValue("content").jsonPrimitive.content,
                renderPdf = runtime::renderPdf,
            )
            // Replaces path, wildcard, quote and control characters with "_", then trims and keeps
            // at most 180 characters. For example, "Q1/Q2: plan" becomes "Q1_Q2_ plan". A title
            // that ends up blank falls back to the default name.
            val safeTitle = title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().take(180)
                .ifBlank { "Caramel資料" }
            val image = AiImage(
                id = java.util.UUID.randomUUID().toString(),
                name = "$safeTitle.${document.extension}",
                png = document.bytes,
                mime = document.mime,
            )
            // The document is added and published before any save attempt, so it survives a failed
            // or unknown save.
            images += image
            publish { it.copy(images = images.toList()) }
            updateRequest(artifacts = requestArtifacts(requestId) + image)
            compactImages(images)
            val folderId = args["folder_id"]?.jsonPrimitive?.content
            val result = folderId?.let {
                saveImage(
                    startingSnapshot,
                    image,
                    it,
                    { current(startingSnapshot, requestEpoch) },
                    { progress(startingSnapshot, requestEpoch, it) },
                )
            } ?: buildJsonObject { put("created", true); put("saved", false) }
            current(startingSnapshot, requestEpoch)
            val summary = buildJsonObject {
                put("image_id", image.id)
                put("name", image.name)
                put("result", result)
            }
            builder.appendLine().append("create_document：$summary")
            rememberMessage("tool", "資料作成：$summary")
            if (folderId != null) {
                if (result.jsonObject["saved"] != JsonPrimitive(true)) throw IllegalStateException("outcome_unknown")
                markArtifact(image.id, "Xdriveへ保存済み")
            }
            updateRequest(operation = operation.copy(
                status = "completed",
                summary = if (folderId != null)
                    "資料を作成しXdriveへの保存を確認しました。" else "資料を作成しました。保存先は未選択です。",
                endedAt = System.currentTimeMillis(),
            ))
            return true
        } else if (
            !modelOutputHasSideEffect &&
            ((action == "generate_image" && runtime.imagesSupported) ||
                (action == "save_generated_image" &&
                    (runtime.imagesSupported || runtime.documentsSupported)))
        ) {
            val operation = AiOperation(name = action)
            updateRequest(operation = operation)
            val artifact = if (action == "generate_image") {
                check(args.keys.all { it in setOf("prompt", "name", "folder_id", "reference_file_ids") })
                val prompt = args.getValue("prompt").jsonPrimitive.content
                check(prompt.isNotBlank() && prompt.length <= 16_000)
                // The postfix increment compares the old value, so generations 0 through 7 pass
                // and the ninth request in one request fails. The counter still advances when the
                // check fails.
                check(imageGenerationCount.element++ < 8) {
                    "画像は1依頼8枚までです。"
                }
                val outputName = args["name"]?.jsonPrimitive?.content
                    ?: "Caramel-${java.util.UUID.randomUUID()}.png"
                // The name must end in .png (case-insensitive) and be at most 200 characters. It
                // may contain no control or path characters and must not be just ".png" or
                // "..png".
                check(outputName.endsWith(".png", true) && outputName.length <= 200 &&
                    outputName.none { it.code < 32 || it in """\/:*?"<>|""" } &&
                    outputName !in setOf(".png", "..png")) {
                    "PNGの保存名を確認してください。"
                }
                val referenceIds = args["reference_file_ids"]?.jsonArray
                    ?.map { it.jsonPrimitive.content }.orEmpty()
                require(referenceIds.size <= 8 && referenceIds.distinct().size == referenceIds.size)
                // Lookup order is prepared images, then this request's images, then request files,
                // and finally a fresh read from the source. Only the last one does I/O.
                val references = referenceIds.map { id ->
                    preparedImages[id] ?: images.singleOrNull { it.id == id }
                        ?.let(::artifact)
                        ?.let { aiReferenceImage(it.name, it.png) }
                        ?: requestFiles[id]
                            ?.let { aiReferenceImage(it.name, it.bytes) }
                        ?: readReference(startingSnapshot, id) { current(startingSnapshot, requestEpoch) }
                }
                // The total for generation references is capped at 16 MiB (16,777,216 bytes), half
                // the reference-image limit.
                require(references.sumOf { it.bytes.size } <= 16 * 1024 * 1024)
                val png = checkedAiPng(
                    runtime.generateImageWithReferences(
                        startingSnapshot.account,
                        message,
                        prompt,
                        references,
                    ) { progress(startingSnapshot, requestEpoch, it) }
                )
                current(startingSnapshot, requestEpoch)
                AiImage(java.util.UUID.randomUUID().toString(), outputName, png).also {
                    images += it
                    publish { state -> state.copy(assistantText = reply, images = images.toList()) }
                    updateRequest(artifacts = requestArtifacts(requestId) + it)
                }
            } else {
                check(args.keys == setOf("image_id", "folder_id"))
                val imageId = args.getValue("image_id").jsonPrimitive.content
                // single throws unless exactly one image has this id.
                artifact(images.single { it.id == imageId })
            }
            val folderId = args["folder_id"]?.jsonPrimitive?.content
            // Runs after generation and before saving, so the new image counts toward the
            // compaction.
            compactImages(images)
            val result = if (folderId != null) {
                saveImage(
                    startingSnapshot,
                    artifact,
                    folderId,
                    { current(startingSnapshot, requestEpoch) },
                    { progress(startingSnapshot, requestEpoch, it) },
                ).also {
                    current(startingSnapshot, requestEpoch)
                    if (it.jsonObject["saved"] != JsonPrimitive(true)) throw IllegalStateException("outcome_unknown")
                    markArtifact(artifact.id, "Xdriveへ保存済み")
                }
            } else {
                buildJsonObject {
                    put("generated", true)
                    put("image_id", artifact.id)
                    put("name", artifact.name)
                    put("saved", false)
                }
            }
            builder.appendLine().append("$action：$result")
            rememberMessage("tool", "$action：$result")
            updateRequest(operation = operation.copy(
                status = "completed",
                summary = if (folderId != null)
                    "Xdriveへの保存を確認しました。" else "画像の実体を作成しました。保存先は未選択です。",
                endedAt = System.currentTimeMillis(),
            ))
            publish {
                // The event list keeps only the last 20 entries.
                it.copy(events = (it.events + if (folderId != null)
                    "画像の保存：完了を確認" else "画像の生成：PNGを確認").takeLast(20))
            }
            return true
        } else if (action in localActions) {
            check(!modelOutputHasSideEffect) {
                "照合中に画面操作は実行できません。"
            }
            // Managing users through the screen requires the admin_users action to be offered to
            // this account.
            if (action == "ui_manage_users" && "admin_users" !in actionSchemas) {
                throw IllegalStateException("現在の権限では利用者を管理できません。")
            }
            rememberMessage("assistant", reply)
            rememberMessage("tool", "$action：画面での操作待ち。完了は未確認です。")
            // The target shown for the pending screen operation is redacted and cut to 240
            // characters.
            val summary = redact(args).toString().take(240)
            val operation = AiOperation(
                name = action,
                status = "unconfirmed",
                summary = "本人の画面操作を待っています。",
                target = summary,
            )
            // Session id and checkpoint are captured now so the later screen result can be matched
            // to this exact session state.
            uiPending = UiPending(
                startingSnapshot,
                session.id,
                requestId,
                operation,
                session.checkpoint,
            )
            synchronized(history) {
                // This expects the assistant reply remembered just above to be in history under
                // requestId. If no entry matches, indexOfLast gives -1 and the assignment throws.
                val stored = history.indexOfLast { it.requestId == requestId && it.role == "assistant" }
                history[stored] = history[stored].copy(finalized = true)
            }
            updateRequest(
                status = "attention",
                assistantText = reply,
                operation = operation,
            )
            publish {
                it.copy(busy = false, status = "画面での操作待ち", assistantText = reply, uiWaiting = true)
            }
            // The wait is handed to the UI thread, and the step returns false at once. Completion
            // is reported later through awaitUiOperation, not through this return value.
            ui {
                awaitUiOperation(requestEpoch, startingSnapshot, action, args)
            }
            return false
        } else {
            // Any action not covered above must appear in the offered schemas, otherwise it is
            // refused.
            val actionSchema = actionSchemas[action]
                ?: throw IllegalStateException("許可されていないAI操作を拒否しました。")
            val inputSchema = actionSchema.getValue("input_schema").jsonObject
            val properties = inputSchema["properties"]?.jsonObject ?: JsonObject(emptyMap())
            val actionArguments = args.toMutableMap()
            // The drive context always comes from the starting snapshot, never from model
            // arguments, and a missing context stops the step.
            if ("context" in properties) {
                actionArguments["context"] = startingSnapshot.context
                    ?: throw IllegalStateException("ドライブを選んでください。")
            }
            // request_id and operation_id are freshly generated on every call, replacing any value
            // the model supplied.
            if ("request_id" in properties) {
                actionArguments["request_id"] = JsonPrimitive(java.util.UUID.randomUUID().toString())
            }
            if ("operation_id" in properties) {
                actionArguments["operation_id"] = JsonPrimitive(java.util.UUID.randomUUID().toString())
            }
            val unconfirmedPayload = buildJsonObject {
                put("action", action)
                put("arguments", JsonObject(actionArguments))
            }
            if (action in AI_USER_CHANGES) {
                // A user-management action whose schema does not demand confirmation is refused
                // outright.
                if (actionSchema["requires_confirmation"] != JsonPrimitive(true)) {
                    throw IllegalStateException("利用者の管理操作を確認できません。アプリを更新してください。")
                }
                // The deletion permission must be exactly JSON true here.
                if (destructive(action, JsonObject(actionArguments)) &&
                    permissions["deletion_allowed"] != JsonPrimitive(true)
                ) throw IllegalStateException("ai_delete_forbidden")
                current(startingSnapshot, requestEpoch)
                // The target account is looked up by email alone, for the confirmation text. A
                // missing email argument throws.
                val account = execute(
                    buildJsonObject {
                        put("action", "admin_user")
                        put("arguments", buildJsonObject { put("email", actionArguments.getValue("email")) })
                    }
                ).jsonObject
                current(startingSnapshot, requestEpoch)
                val confirmation = aiUserConfirmation(
                    startingSnapshot,
                    action,
                    JsonObject(actionArguments),
                    account,
                )
                // The unexecuted payload waits in pending with the snapshot it was planned
                // against, and pendingRequest ties it to this request.
                pending = startingSnapshot to unconfirmedPayload
                pendingRequest = requestId
                updateRequest(
                    status = "attention",
                    assistantText = reply,
                    operation = AiOperation(
                        name = action,
                        status = "confirmation",
                        summary = "本人の変更確認を待っています。",
                        target = confirmation.text.take(1_200),
                    ),
                )
                publish {
                    it.copy(
                        status = "変更の確認待ち",
                        confirmationText = confirmation.text,
                        confirmation = confirmation,
                    )
                }
                return false
            }
            // Destructive actions never run directly. They need the deletion permission and then
            // wait for the user's confirmation.
            if (destructive(action, JsonObject(actionArguments))) {
                if (permissions["deletion_allowed"]?.jsonPrimitive?.boolean != true) {
                    throw IllegalStateException("このアカウントではAIによる削除を利用できません。")
                }
                pending = startingSnapshot to unconfirmedPayload
                pendingRequest = requestId
                updateRequest(
                    status = "attention",
                    assistantText = reply,
                    operation = AiOperation(
                        name = action,
                        status = "confirmation",
                        summary = "本人の削除確認を待っています。",
                        target = redact(JsonObject(actionArguments)).toString().take(240),
                    ),
                )
                publish {
                    it.copy(
                        status = "削除の確認待ち",
                        assistantText = reply,
                        confirmationText = "${actionLabel(action)}：" +
                            redact(JsonObject(actionArguments)).toString().take(1_200),
                    )
                }
                return false
            }
            progress(startingSnapshot, requestEpoch, "操作を実行しています")
            var normalOperation = AiOperation(
                name = action,
                status = "executing",
                target = redact(JsonObject(actionArguments)).toString().take(240),
            )
            updateRequest(operation = normalOperation)
            val response = try {
                execute(unconfirmedPayload)
            } catch (exception: Exception) {
                // A server demand for confirmation becomes a pending confirmation only when
                // deletion is allowed. Otherwise it falls through and is reported as an ordinary
                // failure.
                if (exception.message == "ai_confirmation_required") {
                    if (permissions["deletion_allowed"]?.jsonPrimitive?.boolean == true) {
                        pending = startingSnapshot to unconfirmedPayload
                        pendingRequest = requestId
                        updateRequest(status = "attention", assistantText = reply, operation = normalOperation.copy(
                            status = "confirmation",
                            summary = "本人の確認を待っています。",
                        ))
                        publish {
                            it.copy(
                                status = "確認待ち",
                                assistantText = reply,
                                confirmationText = "${actionLabel(action)}：" +
                                    redact(JsonObject(actionArguments)).toString().take(1_200),
                            )
                        }
                        return false
                    }
                }
                // Only non-read actions can have an unknown outcome. That case is recorded as
                // unconfirmed and rethrown as outcome_unknown, with the original exception as the
                // cause.
                val unknown = action !in READ_ACTIONS &&
                    aiMutationOutcomeUnknown(exception)
                updateRequest(operation = normalOperation.copy(
                    status = if (unknown) "unconfirmed" else "failed",
                    summary = failureMessage(if (unknown) "outcome_unknown" else exception.message),
                    endedAt = System.currentTimeMillis(),
                ))
                if (unknown) throw IllegalStateException("outcome_unknown", exception)
                throw exception
            }
            current(startingSnapshot, requestEpoch)
            val redactedResponse = redact(response).toString()
            // Above 80,000 redacted characters, a read action simply stops and asks for a narrower
            // range. A mutation has already run by now, so it is marked unconfirmed with
            // outcome_unknown rather than failed.
            if (redactedResponse.length > 80_000) {
                if (action in READ_ACTIONS) {
                    throw IllegalStateException("取得結果が大きいため停止しました。範囲を絞ってください。")
                }
                updateRequest(operation = normalOperation.copy(
                    status = "unconfirmed",
                    summary = failureMessage("outcome_unknown"),
                    endedAt = System.currentTimeMillis(),
                ))
                throw IllegalStateException("outcome_unknown")
            }
            builder.appendLine().append("$action：$redactedResponse")
            // History keeps at most 24,000 characters plus a note to fetch again, while the
            // transcript keeps the full redacted response.
            rememberMessage("tool", "$action：${redactedResponse.take(24_000)}" +
                if (redactedResponse.length > 24_000) "（詳細省略。必要時に現在のAPIで再取得）" else "")
            updateRequest(operation = normalOperation.copy(
                status = "completed",
                summary = "実際の応答を確認しました。",
                endedAt = System.currentTimeMillis(),
            ))
            publish {
                it.copy(assistantText = reply,
                    events = (it.events + "${actionLabel(action)}：応答を確認").takeLast(20))
            }
            return true
        }
    }
}
