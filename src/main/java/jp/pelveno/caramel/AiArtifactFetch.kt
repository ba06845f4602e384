/*
 * Fetches the image's artifact from the controller as a no-argument function, turning any thrown
 * exception into a null result.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState

class AiArtifactFetch(
    private val controller: PersonalAiController,
    private val image: AiImage,
    private val failure: MutableState<String?>
) : () -> AiImage? {
    override fun invoke(): AiImage? =
        try {
            controller.artifact(image)
        } catch (error: Exception) {
            // The error message goes into the shared failure state, or a fixed fallback text when
            // the exception has no message.
            failure.value = error.message ?: "実体を復元できません。"
            null
        }
}
