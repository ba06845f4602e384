/*
 * Relays image-generation jobs between a remote exchange and the local AI. A daemon thread polls
 * every five seconds, announcing this side's public key and readiness on a per-account channel.
 * When a poll returns a job, it downloads the encrypted input, opens it, runs generation, then
 * seals the PNG with the job's key and uploads it in chunks. A second short-lived thread checks
 * the job's status meanwhile and cancels local generation once the job stops running. Each
 * exchange call first checks that the snapshot still matches the one the work began with.
 */
package jp.pelveno.caramel

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * snapshot gives the current session or null when there is none; exchange sends one request object
 * for that session and returns the reply.
 */
class AiImageReceiver(
    private val snapshot: () -> AiSnapshot?,
    private val ai: PersonalAiController,
    private val exchange: (AiSnapshot, JsonObject) -> JsonObject
) : AutoCloseable {
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "caramel-image-relay").apply {
            // Daemon, so the polling thread does not keep the JVM alive.
            isDaemon = true
        }
    }
    private var channel = UUID.randomUUID().toString()
    private var crypto = AiImageCrypto()
    private var owner: String? = null
    private var announced = false

    init {
        // runCatching is needed because an exception escaping a scheduled task stops all later
        // runs; with a fixed delay, a long job inside tick postpones the next poll.
        worker.scheduleWithFixedDelay({ runCatching { tick() } }, 2, 5, TimeUnit.SECONDS)
    }

    private fun tick() {
        val current = snapshot()
        if (current == null) {
            // Clearing owner means the next snapshot, even for the same account, gets a new
            // channel and key pair.
            owner = null
            return
        }
        // A new account gets a fresh channel and key pair.
        if (owner != current.account) {
            owner = current.account
            channel = UUID.randomUUID().toString()
            crypto = AiImageCrypto()
            announced = false
        }
        if (!ai.state.connected || ai.state.busy || ai.state.welcome) {
            // Only the transition is announced, so not-ready is sent once rather than on every
            // tick.
            if (announced) {
                announce(current, false)
                announced = false
            }
            return
        }
        announce(current, true)
        announced = true
        val polled = call(current, "poll")
        // No job_id means no work, so no lease thread is started.
        val jobId = polled["job_id"]?.jsonPrimitive?.content ?: return
        val lease = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "caramel-image-lease").apply {
                isDaemon = true
            }
        }
        val cancelled = AtomicBoolean(false)
        val finished = AtomicBoolean(false)
        // Cancels the local generation once the job is no longer running.
        lease.scheduleWithFixedDelay({
            if (!finished.get()) {
                val status = runCatching {
                    announce(current, false)
                    call(current, "status", jobId)
                        .getValue("status")
                        .jsonPrimitive
                        .content
                }
                // A failed status call yields null and also cancels; finished is rechecked because
                // the upload may have completed while the call was in flight.
                if (status.getOrNull() != "running" && !finished.get()) {
                    cancelled.set(true)
                    ai.cancelRemote()
                }
            }
        }, 2, 5, TimeUnit.SECONDS)
        try {
            val inputCount = polled["input_count"]?.jsonPrimitive?.int ?: 0
            require(inputCount in 0..90)
            var encrypted = ""
            // A count of 0 means the whole encrypted input came inline in the poll reply.
            if (inputCount == 0) {
                encrypted = polled.getValue("input").jsonPrimitive.content
            } else {
                val encryptedInput = StringBuilder()
                repeat(inputCount) { index ->
                    val chunk = call(
                        current,
                        "read_input_chunk",
                        jobId,
                        buildJsonObject {
                            put("index", index)
                        }
                    ).getValue("data").jsonPrimitive.content
                    // Every chunk must be non-empty and the running total stays within 23,000,000
                    // chars, so 90 chunks of 300,000 chars fail at the 77th.
                    require(
                        chunk.isNotEmpty() &&
                            encryptedInput.length + chunk.length <= 23_000_000
                    )
                    encryptedInput.append(chunk)
                }
                encrypted = encryptedInput.toString()
            }
            val opened = readImageRelayRequest(crypto.open(encrypted, jobId))
            ai.generateForRemote(opened.first, {
                call(current, "progress", jobId, buildJsonObject { put("stage", "generating") })
            }, opened.second) { png ->
                checkCurrent(current)
                check(!cancelled.get())
                // Sealed with the key from the poll reply and cut into 262,144-char pieces:
                // 600,000 chars gives 3 pieces, the last 75,712.
                val output = crypto.seal(
                    png,
                    polled.getValue("key").jsonPrimitive.content,
                    jobId
                ).chunked(262144)
                require(output.size <= 90)
                call(current, "progress", jobId, buildJsonObject { put("stage", "transferring") })
                output.forEachIndexed { index, chunk ->
                    check(!cancelled.get())
                    call(
                        current,
                        "chunk",
                        jobId,
                        buildJsonObject {
                            put("index", index)
                            put("data", chunk)
                        }
                    )
                }
                // Set before complete so the lease thread cannot cancel during the final call.
                finished.set(true)
                call(
                    current,
                    "complete",
                    jobId,
                    buildJsonObject {
                        put("count", output.size)
                    }
                )
            }
        } catch (error: Exception) {
            // Any failure, including a cancellation or session check, reports fail; an error while
            // reporting is ignored.
            runCatching { call(current, "fail", jobId) }
        } finally {
            lease.shutdownNow()
            runCatching { announce(current, false) }
        }
    }

    /**
     * Throws IllegalStateException when the thread is interrupted, the session is gone, or its
     * account, epoch or context differ from expected.
     */
    private fun checkCurrent(expected: AiSnapshot) {
        val now = snapshot()
        check(
            !Thread.currentThread().isInterrupted &&
                now != null &&
                now.account == expected.account &&
                now.epoch == expected.epoch &&
                now.context == expected.context
        ) { "本人またはドライブが変更されました。" }
    }

    private fun call(
        expected: AiSnapshot,
        operation: String,
        jobId: String = "",
        value: JsonObject = JsonObject(emptyMap())
    ): JsonObject {
        checkCurrent(expected)
        return exchange(
            expected,
            buildJsonObject {
                put("operation", operation)
                put("channel_id", channel)
                if (jobId.isNotEmpty()) {
                    put("job_id", jobId)
                }
                // Value fields are added after the base fields, so a same-named key replaces the
                // base value.
                value.forEach { (key, element) ->
                    put(key, element)
                }
            }
        )
    }

    private fun announce(expected: AiSnapshot, ready: Boolean) {
        call(
            expected,
            "announce",
            value = buildJsonObject {
                // Carries the current key pair's public key, so a new key is published after an
                // account change.
                put("key", crypto.publicKey)
                put("ready", ready)
            }
        )
    }

    override fun close() {
        // Interrupting the worker also makes checkCurrent fail on its next call.
        worker.shutdownNow()
    }
}
