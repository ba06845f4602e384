/*
 * Groups an AiImage with its folder object and its child and parent folder objects.
 */
package jp.pelveno.caramel

data class AiImageFolders(
    val image: AiImage,
    val folder: kotlinx.serialization.json.JsonObject,
    val children: List<kotlinx.serialization.json.JsonObject>,
    val parents: List<kotlinx.serialization.json.JsonObject>,
)
