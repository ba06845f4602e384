/*
 * Turns a file and its inspection arguments into a request object, then validates the service's
 * reply and rebuilds its images. A request either points to a stored file through a reference
 * built with a fixed one-unit range, or inlines the file's bytes as base64. The reply is accepted
 * only if its shape, version, text length and image limits all hold.
 */
package jp.pelveno.caramel

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun aiNeedsConverter(source: AiFileSource, arguments: JsonObject): Boolean {
    // A non-empty archivePath array forces conversion whatever the extension, while a missing or
    // empty one falls through to the extension check.
    if (arguments["archivePath"]?.jsonArray?.isNotEmpty() == true) return true
    // A name without a dot yields the whole name here, so a file named just "pdf" also matches.
    val extension = source.name.substringAfterLast('.').lowercase()
    return extension in setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "zip", "epub", "jpg", "jpeg", "png", "gif", "webp", "svg", "tif", "tiff", "heic", "heif", "ico", "bmp", "psd", "psb", "ai", "eps")
}

/**
 * Each call gets a fresh request_id, and the range is always offset 0 with length 1.
 */
fun aiInspectionFile(context: JsonObject, path: List<String>, id: String, etag: String, size: Long): JsonObject = JsonObject(
    mapOf("request_id" to JsonPrimitive(UUID.randomUUID().toString()), "context" to context,
        "path" to JsonArray(path.map(::JsonPrimitive)), "file_id" to JsonPrimitive(id),
        "etag" to JsonPrimitive(etag), "size" to JsonPrimitive(size),
        "offset" to JsonPrimitive(0), "length" to JsonPrimitive(1)),
)

fun aiInspectionRequest(source: AiFileSource, arguments: JsonObject, file: JsonObject?, check: () -> Unit): JsonObject {
    // Any argument key outside this set fails with IllegalArgumentException.
    require(arguments.keys.all { it in setOf("file_id", "page", "offset", "startSeconds", "archivePath") })
    val fields = mutableMapOf<String, JsonElement>("options" to JsonObject(arguments.filterKeys { it != "file_id" }))
    // Bytes are read only when no file reference is given, capped at 10 × 1024 × 1024 =
    // 10,485,760.
    if (file != null) fields["file"] = file
    else fields["attachment"] = JsonObject(mapOf(
        "name" to JsonPrimitive(source.name), "mime" to JsonPrimitive(source.mime),
        "base64" to JsonPrimitive(Base64.getEncoder().encodeToString(source.bytes(10L * 1024 * 1024, check))),
    ))
    return JsonObject(fields)
}

fun aiInspectionResponse(text: String): AiFileRead {
    val root = Json.parseToJsonElement(verifyUniqueJsonKeys(text)).jsonObject
    // The root must hold exactly these two keys, with schema_version equal to 1.
    require(root.keys == setOf("schema_version", "result") &&
        root["schema_version"] == JsonPrimitive(1))
    val result = root.getValue("result").jsonObject
    require(result.getValue("text").jsonPrimitive.content.length <= 12_000)
    val images = result["images"]?.jsonArray.orEmpty().map { image ->
        val imageObject = image.jsonObject
        val bytes = Base64.getDecoder().decode(imageObject.getValue("base64").jsonPrimitive.content)
        require(bytes.size <= 750_000)
        val restored = aiReferenceImage(imageObject.getValue("name").jsonPrimitive.content, bytes)
        require(restored.mime == imageObject.getValue("mimeType").jsonPrimitive.content)
        restored
    }
    // The count is checked only after every image has been decoded and validated.
    require(images.size <= 4)
    // The images are dropped from the returned JSON and returned separately as decoded objects.
    return AiFileRead(
        JsonObject(result.filterKeys { it != "images" }),
        images,
    )
}
