/*
 * Serves as a producer for Compose's produceState: the fetch runs on the IO dispatcher, and the
 * state receives the artifact or, on failure, null while the error text goes to the failure state.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 実体を IO スレッドで取り出して状態へ入れる。 */
class AiArtifactLoader(
    private val controller: PersonalAiController,
    private val image: AiImage,
    private val failure: MutableState<String?>
) : suspend (ProduceStateScope<AiImage?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<AiImage?>) {
        // The assignment runs after withContext returns, so the state is written on the caller's
        // context rather than on IO.
        scope.value = withContext(Dispatchers.IO) {
            AiArtifactFetch(controller, image, failure)()
        }
    }
}
