package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

/** What one read of a file gave: the data shown to the model and the images it may look at. */
data class AiFileRead(val data: JsonObject, val images: List<AiReferenceImage> = emptyList())
