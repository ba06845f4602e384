/*
 * Sends an image-generation request through the caller's exchange function and waits for the
 * encrypted image to come back. generate first asks for a channel and key. It seals the serialized
 * request and submits it, either inline or as numbered chunks. It then polls status every 1.5
 * seconds for up to 15 minutes and reads the result chunks, which the same crypto instance opens.
 * cancel() runs on another thread and only sets the shared flag that generate's loops check. After
 * submit, any throwable triggers a best-effort cancel call before it is rethrown.
 */
package jp.pelveno.caramel

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 画像生成の依頼を暗号化して中継し、生成された画像を受信する. */
class AiImageRelay(
    private val exchange: (JsonObject) -> JsonObject,
) {
    /**
     * Volatile, so a cancel() made on another thread is seen by the checks inside generate's
     * loops.
     */
    @Volatile
    private var cancelled = false

    /**
     * Empty id or channel leaves that key out. Entries from values are put last, so a same-named
     * key there replaces the standard one.
     */
    private fun call(
        op: String,
        id: String = "",
        channel: String = "",
        values: JsonObject = JsonObject(emptyMap()),
    ): JsonObject = exchange(
        buildJsonObject {
            put("operation", op)
            if (id.isNotEmpty()) put("job_id", id)
            if (channel.isNotEmpty()) put("channel_id", channel)
            values.forEach { (key, value) -> put(key, value) }
        },
    )

    fun generate(
        prompt: String,
        check: () -> Unit,
        progress: (String) -> Unit,
        references: List<AiReferenceImage> = emptyList(),
    ): ByteArray {
        // Resets the flag, so a cancel() made before this call has no effect.
        cancelled = false
        check()
        // The publicKey of this instance is submitted, and this instance also opens the result.
        val crypto = AiImageCrypto()
        val discovered = call("discover")
        val channelId = discovered.getValue("channel_id").jsonPrimitive.content
        val jobId = UUID.randomUUID().toString()
        val encryptedRequest = crypto.seal(
            imageRelayRequest(prompt, references),
            discovered.getValue("key").jsonPrimitive.content,
            jobId,
        )
        // 大きな暗号文だけを分割して送信する（最大90分割）.
        val chunks = if (encryptedRequest.length > 40_000) {
            // The length threshold picks the mode and 256 KiB is the piece size. A
            // 100,000-character ciphertext is over 40,000, so it goes as one chunk. Up to 40,000
            // characters goes inline.
            encryptedRequest.chunked(256 * 1024)
        } else {
            emptyList()
        }
        // 90 pieces of 262,144 characters cap a chunked request at about 23.6 million characters.
        require(chunks.size <= 90)
        call(
            "submit",
            id = jobId,
            channel = channelId,
            values = buildJsonObject {
                put("key", crypto.publicKey)
                // Data is sent inline only when there are no chunks, and count 0 marks that case.
                put("data", if (chunks.isEmpty()) encryptedRequest else "")
                put("count", chunks.size)
            },
        )
        try {
            chunks.forEachIndexed { index, text ->
                check()
                // The caller's check and the local flag are both tested before each piece is sent.
                kotlin.check(!cancelled)
                call(
                    "input_chunk",
                    id = jobId,
                    channel = channelId,
                    values = buildJsonObject {
                        put("index", index)
                        put("data", text)
                    },
                )
                progress("画像の依頼を送信しています（${index + 1}/${chunks.size}）")
            }
            if (chunks.isNotEmpty()) {
                // Only chunked uploads need this extra signal once all pieces are sent.
                call("input_ready", id = jobId, channel = channelId)
            }
            // nanoTime is used because it is monotonic, so wall-clock changes don't move the
            // deadline.
            val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(15)
            while (System.nanoTime() < deadline) {
                check()
                if (cancelled || Thread.currentThread().isInterrupted) error("画像生成を中断しました。")
                val status = call("status", id = jobId)
                when (status.getValue("status").jsonPrimitive.content) {
                    "complete" -> {
                        val count = status.getValue("count").jsonPrimitive.int
                        // Counts outside 1..90 are rejected before any chunk is read.
                        require(count in 1..90)
                        val encrypted = buildString {
                            repeat(count) { index ->
                                check()
                                kotlin.check(!cancelled)
                                val chunk = call(
                                    "read_chunk",
                                    id = jobId,
                                    values = buildJsonObject { put("index", index) },
                                ).getValue("data").jsonPrimitive.content
                                // length is the text gathered so far. 87 full chunks (22,806,528)
                                // pass, but 88 full chunks (23,068,672) go over the 23,000,000
                                // cap.
                                require(
                                    chunk.isNotEmpty() &&
                                        chunk.length <= 256 * 1024 &&
                                        length + chunk.length <= 23_000_000,
                                )
                                append(chunk)
                                progress("画像を受信しています（${index + 1}/$count）")
                            }
                        }
                        // Decrypts with the job id, then checks the bytes as a PNG before
                        // returning.
                        val png = checkedAiPng(crypto.open(encrypted, jobId))
                        check()
                        return png
                    }
                    "pending", "running" -> {
                        // A missing or unknown stage shows the waiting message.
                        val stage = status["stage"]?.jsonPrimitive?.content
                        progress(
                            when (stage) {
                                "generating" -> "本人のWindowsで画像を生成しています"
                                "transferring" -> "生成画像を転送しています"
                                else -> "本人のWindowsへの接続を待っています"
                            },
                        )
                        // An interrupt during this sleep throws, and the catch below handles it.
                        Thread.sleep(1_500)
                    }
                    else -> error("Windowsの画像生成を完了できませんでした。接続と利用上限を確認してください。")
                }
            }
            error("画像生成の時間上限に達しました。自動では再生成しません。")
        } catch (t: Throwable) {
            // runCatching keeps a failing cancel request from hiding the original error.
            runCatching { call("cancel", id = jobId) }
            throw t
        }
    }

    /**
     * Takes effect only at generate's next check. A blocking exchange or sleep is not cut short.
     */
    fun cancel() {
        cancelled = true
    }
}
