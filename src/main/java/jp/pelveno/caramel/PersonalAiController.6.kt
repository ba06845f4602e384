package jp.pelveno.caramel

import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject

// The companion helpers build image sources, gather reference images, inspect files and assemble the planning prompt.
internal class PersonalAiController(
    private val runtime: PersonalAiRuntime,
    private val conversationStore: AiConversationStore,
    private val readSource: (AiSnapshot, String, () -> Unit) -> AiFileSource,
    private val remoteInspect: ((AiSnapshot, AiFileSource, JsonObject, () -> Unit) -> AiFileRead)?,
) : AutoCloseable {
    private var historyTrimmed = false
    private val history = mutableListOf<AiChatMessage>()
    private val preparedImages = mutableMapOf<String, AiReferenceImage>()
    private val requestFiles = mutableMapOf<String, AiAttachment>()

    companion object {
        // Sources are tried in order: this request's files, then the given images, then history
        // attachments, then readSource. singleOrNull gives null when an ID matches more than once,
        // so an ambiguous ID falls through to the next source.
        private fun sendSource(controller: PersonalAiController, messages: List<AiImage>, start: AiSnapshot, epoch: Long, entryId: String): AiFileSource {
            controller.requestFiles[entryId]?.let { return source(it) }
            messages.singleOrNull { it.id == entryId }?.let {
                val image = controller.artifact(it)
                return source(AiAttachment(image.id, image.name, image.mime, image.png))
            }
            // History is read while holding its own lock.
            synchronized(controller.history) {
                controller.history.flatMap { it.attachments }.singleOrNull { it.id == entryId }
            }?.let {
                val image = controller.artifact(it)
                return source(AiAttachment(image.id, image.name, image.mime, image.png))
            }
            return controller.readSource(start, entryId) { controller.current(start, epoch) }
        }
        private fun retainImages(ref: Ref.ObjectRef<List<AiReferenceImage>>, controller: PersonalAiController, callId: String, images: List<AiReferenceImage>) {
            // Images are told apart by the SHA-256 of their bytes.
            val combined = (ref.element + images).distinctBy { image ->
                MessageDigest.getInstance("SHA-256").digest(image.bytes).joinToString("") { "%02x".format(it) }
            }
            // The limits apply to the merged, deduplicated set: at most 32 images and 32 MiB
            // (33,554,432 bytes) in total. Throwing here leaves ref.element unchanged.
            if (
                combined.size > 32
                || combined.sumOf { it.bytes.size.toLong() } > 32L * 1024 * 1024
            ) throw IllegalArgumentException("推論に渡す実画像は32枚・合計32MiBまでです。use_reference_imagesで必要な画像IDを選んでから続きを読むことができます。")
            ref.element = combined
            // The map size is read again on each pass, so keys stay distinct. From an empty map,
            // call "c" with two images gives read-c-0-0 and read-c-1-1.
            images.forEachIndexed { index, image ->
                controller.preparedImages["read-$callId-${controller.preparedImages.size}-$index"] = image
            }
        }
        private fun MutableList<AiImage>.compactImages(controller: PersonalAiController) {
            // When artifacts are stored separately, PNG bytes are emptied in place and the other
            // fields are kept.
            if (controller.conversationStore.separateArtifacts) {
                for (index in indices) {
                    val image = get(index)
                    set(index, image.copy(png = byteArrayOf()))
                }
            }
        }
        private fun inspect(controller: PersonalAiController, start: AiSnapshot, epoch: Long, source: AiFileSource, options: JsonObject): AiFileRead {
            val currentCheck = { controller.current(start, epoch) }
            // The remote converter is used only when one is supplied and the file needs it.
            // Otherwise inspection runs locally.
            return if (controller.remoteInspect != null && aiNeedsConverter(source, options)) {
                controller.remoteInspect.invoke(start, source, options, currentCheck)
            } else {
                inspectAiFile(source, options, currentCheck, controller.runtime::inspectFile)
            }
        }
        private fun planningPrompt(preamble: String, guide: String, rules: String, notes: String, controller: PersonalAiController, start: AiSnapshot, references: List<AiFileReference>, request: String, historyText: String, results: String): String {
            val trimNote = if (controller.historyTrimmed) "（古い発言は省略済み）" else ""
            // Each attachment is listed once per ID, as "id:name".
            val attachmentIds = synchronized(controller.history) {
                controller.history.flatMap { it.attachments }.distinctBy { it.id }
                    .map { "${it.id}:${it.name}" }
            }
            return """
                    $preamble
                    $guide
                    $rules
                    $notes
                    会話履歴$trimNote：$historyText
                    利用者の管理はadmin_user(email)で現在の本人を読み、set_user_roleまたはuser_lifecycleへ取得した対象ID・役割・状態・版を渡します。履歴のIDや推測値で変更しません。set_user_activeは旧版互換で、新しい依頼は版付きuser_lifecycleを使います。確認画面のボタンを本人が押すまで変更しません。
                    ui_manage_usersは利用者の管理画面を開くだけです。画面を開いたことを変更完了とは扱いません。ui_feedbackはcategory(inquiry/bug/feature)とcontentで送信画面の下書きを用意します。送信は本人のボタン操作を待ち、feedback_statusで実際の送信状況を確認できます。
                    現在の画面：${start.view}
                    明示参照：$references
                    会話添付（原本保存に使える実ID）：$attachmentIds
                    依頼：$request
                    今回の実行結果：$results
                """.trimIndent()
        }
    }
}
