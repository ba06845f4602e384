/*
 * Keeps AI conversations per account in a CredentialVault, one JSON record per key. save checks
 * the revision, moves non-empty image and attachment bytes into artifact records, writes the
 * session with emptied bytes, then rewrites the account's index. load and list return data without
 * the bytes, and artifact fills one image back in. Every public method is synchronized on the
 * store, so within one instance an index read-modify-write cannot interleave with another call.
 */
package jp.pelveno.caramel

import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device's conversation store, encrypted in a CredentialVault. Each account has an index of its
 * sessions, each session is one record, and each image or attachment is a record of its own, so the
 * session keeps only their ids and sizes. The rules are MemoryAiConversationStore's: newest first,
 * and a save must carry the stored revision (0 for a new session).
 */
fun androidAiConversationStore(context: Context): AiConversationStore =
    AndroidAiConversationStore(CredentialVault(context, "ai-conversations"))

private class AndroidAiConversationStore(private val vault: CredentialVault) : AiConversationStore {
    // Tells callers that loaded sessions carry images with empty png bytes, which must be fetched
    // through artifact.
    override val separateArtifacts = true

    // The NUL character separates key parts, so an account and an id cannot run together into
    // another key unless a part itself holds NUL.
    private fun indexKey(account: String) = "index\u0000$account"
    private fun sessionKey(account: String, id: String) = "session\u0000$account\u0000$id"
    private fun artifactKey(account: String, id: String, image: String) = "artifact\u0000$account\u0000$id\u0000$image"

    // A missing index record gives an empty list; rows come back in stored order, so list does the
    // sorting.
    private fun index(account: String): List<AiSessionSummary> {
        val rows = vault.read(indexKey(account))?.getJSONArray("sessions") ?: return emptyList()
        return (0 until rows.length()).map { rows.getJSONObject(it) }
            .map { AiSessionSummary(it.getString("id"), it.getString("title"), it.getLong("updatedAt")) }
    }

    private fun writeIndex(account: String, sessions: List<AiSessionSummary>) = vault.write(
        indexKey(account),
        JSONObject().put("sessions", JSONArray(sessions.map {
            JSONObject().put("id", it.id).put("title", it.title).put("updatedAt", it.updatedAt)
        })),
    )

    @Synchronized
    override fun list(account: String): List<AiSessionSummary> = index(account).sortedByDescending { it.updatedAt }

    @Synchronized
    override fun load(account: String, id: String): AiSession? =
        vault.read(sessionKey(account, id))?.let { Json.decodeFromString<AiSession>(it.toString()) }

    @Synchronized
    override fun save(account: String, session: AiSession): AiSession {
        // A missing session counts as revision 0; e.g. stored 3 with 3 passed saves as 4, while 2
        // passed throws.
        if ((load(account, session.id)?.revision ?: 0L) != session.revision) {
            throw IllegalStateException("別の画面で会話が更新されています。別の会話として保存してください。")
        }
        // Empty bytes mean the image is already in its artifact record, so it is kept as it is.
        fun keep(image: AiImage) = if (image.png.isEmpty()) image else {
            vault.write(artifactKey(account, session.id, image.id), JSONObject().put("png", encode64(image.png)))
            image.copy(png = ByteArray(0))
        }
        val stored = session.copy(
            revision = session.revision + 1,
            messages = session.messages.map { it.copy(images = it.images.map(::keep), attachments = it.attachments.map(::keep)) },
        )
        vault.write(sessionKey(account, stored.id), JSONObject(Json.encodeToString(stored)))
        // Drops any old row for this id before appending, so a session has one index row.
        writeIndex(account, index(account).filterNot { it.id == stored.id } + AiSessionSummary(stored.id, stored.title, stored.updatedAt))
        return stored
    }

    @Synchronized
    override fun delete(account: String, id: String) {
        // Artifacts are found through the stored session, so they are deleted before its record.
        load(account, id)?.messages?.flatMap { it.images + it.attachments }?.forEach {
            vault.delete(artifactKey(account, id, it.id))
        }
        vault.delete(sessionKey(account, id))
        writeIndex(account, index(account).filterNot { it.id == id })
    }

    @Synchronized
    override fun artifact(account: String, id: String, image: AiImage): AiImage {
        if (image.png.isNotEmpty()) {
            vault.write(artifactKey(account, id, image.id), JSONObject().put("png", encode64(image.png)))
            return image
        }
        // A record is read back with the standard Base64 decoder; a missing record is an error.
        val record = vault.read(artifactKey(account, id, image.id)) ?: error("会話内の生成物が見つかりません。")
        val bytes = java.util.Base64.getDecoder().decode(record.getString("png"))
        // The size check rejects a record whose length differs from the size stored on the image.
        check(bytes.size.toLong() == image.size) { "会話内の生成物を確認できません。" }
        return image.copy(png = bytes)
    }
}
