/*
 * Builds the list of tools offered to the AI, each with a name, a Japanese description and a JSON
 * object schema. It also decides which exceptions leave the result of a changing action unknown.
 * aiToolDefinitions first turns each supplied action schema into a tool, with the internal
 * parameters removed. It then appends fixed reading tools and tools gated by the recovery,
 * documents and images flags and the local and client name sets, and it always ends with
 * finish_task. Names added through add are checked for duplicates as they are added, and the
 * finished list is checked once more.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Returns true for any exception that is not an AiKnownFailure, and for a known failure whose code
 * is in this set; any other known code gives false. Example: an AiKnownFailure with code "network"
 * gives true.
 */
fun aiMutationOutcomeUnknown(error: Exception): Boolean =
    error !is AiKnownFailure || error.code in setOf(
        "network",
        "http_error",
        "invalid_response",
        "empty_response",
        "response_too_large",
        "outcome_unknown",
    )

private fun stringSchema() = buildJsonObject { put("type", "string") }
private fun numberSchema() = buildJsonObject { put("type", "number") }
/**
 * The minimum of 0 means offset, page and line all declare non-negative integers.
 */
private fun integerSchema() = buildJsonObject {
    put("type", "integer")
    put("minimum", 0)
}
/**
 * Every array parameter built here takes strings only.
 */
private fun arraySchema() = buildJsonObject {
    put("type", "array")
    put("items", stringSchema())
}

/**
 * additionalProperties defaults to false, so the schema disallows keys not named in properties
 * unless a caller passes true.
 */
private fun schema(
    properties: Map<String, JsonElement> = emptyMap(),
    required: List<String> = emptyList(),
    additionalProperties: Boolean = false,
) = buildJsonObject {
    put("type", "object")
    put("properties", JsonObject(properties))
    put("required", JsonArray(required.map(::JsonPrimitive)))
    put("additionalProperties", additionalProperties)
}

fun aiToolDefinitions(
    actions: Map<String, JsonObject>,
    local: Set<String>,
    client: Set<String>,
    documents: Boolean,
    images: Boolean,
    recovery: Boolean,
): List<AiToolDefinition> {
    val tools = mutableListOf<AiToolDefinition>()
    // require throws IllegalArgumentException when the name is already in tools, so a fixed tool
    // whose name matches an earlier action name also fails here.
    fun add(
        name: String,
        description: String,
        properties: Map<String, JsonElement> = emptyMap(),
        required: List<String> = emptyList(),
        additionalProperties: Boolean = false,
    ) {
        require(tools.none { it.name == name }) { "工具名が重複しています。" }
        tools += AiToolDefinition(name, description, schema(properties, required, additionalProperties))
    }
    actions.forEach { (name, definition) ->
        val sourceSchema = definition.getValue("input_schema").jsonObject
        // These keys are dropped from both properties and required, so the schema given to the
        // model neither lists nor demands them.
        val internalOnly = setOf("context", "request_id", "operation_id")
        val properties = (sourceSchema["properties"]?.jsonObject ?: emptyMap()).filterKeys { it !in internalOnly }
        val required = (sourceSchema["required"]?.jsonArray ?: emptyList()).filter { it.jsonPrimitive.content !in internalOnly }
        // The + merge replaces only properties and required and carries every other key of the
        // source schema over unchanged. Example: required ["title","request_id"] becomes
        // ["title"].
        val schema = JsonObject(
            sourceSchema + mapOf(
                "properties" to JsonObject(properties),
                "required" to JsonArray(required),
            ),
        )
        tools += AiToolDefinition(name, "${PersonalAiController.actionLabel(name)}。現在の本人と対象の権限で実行し、実結果を返します。", schema)
    }
    add(
        "read_file",
        "添付・参照・一覧・生成物の実IDから資料を実読取します。nextで続読します。",
        mapOf(
            "file_id" to stringSchema(),
            "offset" to integerSchema(),
            "page" to integerSchema(),
            "startSeconds" to numberSchema(),
            "archivePath" to arraySchema(),
        ),
        listOf("file_id"),
    )
    add(
        "read_knowledge",
        "同梱した実コードをsectionと任意のpath/lineで読みます。",
        mapOf(
            "section" to stringSchema(),
            "path" to stringSchema(),
            "line" to integerSchema(),
        ),
        listOf("section"),
    )
    add(
        "read_conversation",
        "保存した会話と操作結果をページ単位で確認します。完了した書込みは再送しません。",
        mapOf(
            "request_id" to stringSchema(),
            "offset" to integerSchema(),
        ),
    )
    add(
        "use_reference_images",
        "今回の推論で保持する実画像IDを選びます。空配列で解除します。",
        mapOf("ids" to arraySchema()),
        listOf("ids"),
    )
    add(
        "read_website",
        "公開HTTPSサイトの本文・色・画像を読みます。Web有効時だけ接続します。",
        mapOf("url" to stringSchema()),
        listOf("url"),
    )
    // In recovery mode, ask_user, save_attachment, the document and image tools and all local
    // tools are left out.
    if (!recovery) {
        add(
            "ask_user",
            "未確定の必要条件だけを質問し、2〜8候補と自由入力で本人の回答を待ちます。",
            mapOf("question" to stringSchema(), "options" to arraySchema()),
            listOf("question", "options"),
        )
        add(
            "save_attachment",
            "現在・過去の会話添付を原名・原バイトのまま実folder_idへ新規保存します。",
            mapOf("file_id" to stringSchema(), "folder_id" to stringSchema()),
            listOf("file_id", "folder_id"),
        )
        if (documents) {
            add(
                "frontend_design",
                "HTML・画面・視覚的な資料などで制作の質を高める際に有用性を判断して呼びます。frontend-designの原文を読み、配色・書体・構造を計画して依頼と照合し、create_documentで実成果物にします。入力の特定文言には依存しません。",
            )
            add(
                "create_document",
                "実読取した内容から資料の実体を作成します。formatはpdf/xlsx/docx/txt/md/csv/json/html/svg。視覚的な制作には必要に応じfrontend_designを先に使います。",
                mapOf(
                    "format" to stringSchema(),
                    "title" to stringSchema(),
                    "content" to stringSchema(),
                    "folder_id" to stringSchema(),
                ),
                listOf("format", "title", "content"),
            )
        }
        // save_generated_image is offered when either documents or images is enabled, not only
        // when both are.
        if (documents || images) {
            add(
                "save_generated_image",
                "生成した画像・資料の実IDを現在の保存先へ保存し、実結果を返します。",
                mapOf(
                    "image_id" to stringSchema(),
                    "folder_id" to stringSchema(),
                ),
                listOf("image_id", "folder_id"),
            )
        }
        if (images) add(
            "generate_image",
            "依頼に必要な画像を制作・編集します。1回1枚、最大8枚。任意の実参照IDを使えます。",
            mapOf(
                "prompt" to stringSchema(),
                "name" to stringSchema(),
                "folder_id" to stringSchema(),
                "reference_file_ids" to arraySchema(),
            ),
            listOf("prompt"),
        )

        // Any local name without its own case gets an empty object schema with no parameters.
        local.forEach { name ->
            when (name) {
                "ui_feedback" -> add(
                    name,
                    "問い合わせ送信画面へ下書きを渡します。実送信は本人のボタン操作を待ちます。",
                    mapOf(
                        "category" to stringSchema(),
                        "content" to stringSchema(),
                    ),
                    listOf("category", "content"),
                )

                "ui_preview_file", "ui_share_file", "ui_versions_file", "ui_save_file" -> add(
                    name,
                    "${PersonalAiController.actionLabel(name)}。現在の一覧の実file_idを指定し、本人の画面操作を待ちます。",
                    mapOf("file_id" to stringSchema()),
                    listOf("file_id"),
                )

                else -> add(name, "${PersonalAiController.actionLabel(name)}の画面を開き、本人の実結果を待ちます。")
            }
        }
    }

    // In recovery mode, app_settings_read is the only client tool kept. The other client tools
    // declare no properties but set additionalProperties to true, so their schema accepts any
    // keys.
    client.filter { !recovery || it == "app_settings_read" }
        .forEach { name ->
            add(
                name,
                if (name == "app_settings_read") "本人端末の設定とsupportedを実読取します。"
                else "app_settings_readで確認した対応項目だけを本人の確認後に変更します。",
                additionalProperties = name != "app_settings_read",
            )
        }
    add(
        "finish_task",
        "依頼の実結果を確認して終了します。達成時だけcompleted、未保存・未対応・失敗・結果不明はincomplete。保存の成功は実応答で確認します。",
        mapOf(
            "message" to stringSchema(),
            "outcome" to buildJsonObject {
                put("type", "string")
                // The enum limits outcome to exactly these two strings.
                put("enum", JsonArray(listOf(JsonPrimitive("completed"), JsonPrimitive("incomplete"))))
            },
        ),
        listOf("message", "outcome"),
    )
    // This last check fails with IllegalArgumentException if there are more than 512 tools or if
    // any name appears twice.
    require(tools.size <= 512 && tools.map { it.name }.distinct().size == tools.size)
    return tools
}
