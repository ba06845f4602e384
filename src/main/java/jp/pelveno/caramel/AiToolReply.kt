package jp.pelveno.caramel

/** A tool's answer to the model; [stop] ends the model's turn loop. */
data class AiToolReply(
    val text: String,
    val isError: Boolean = false,
    val stop: Boolean = false,
    val images: List<AiReferenceImage> = emptyList(),
)
