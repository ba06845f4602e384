package jp.pelveno.caramel

/** A drive file the user refers to in a request: its file id and name. */
data class AiFileReference(val id: String, val name: String)
