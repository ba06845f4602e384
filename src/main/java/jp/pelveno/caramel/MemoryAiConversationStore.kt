/*
 * Keeps AI sessions in memory, keyed by account and session id, with every method synchronized on
 * the store. save uses the incoming revision as a version check: it must equal the stored one, or
 * 0 for a new id, and the copy kept gets revision plus one.
 */
package jp.pelveno.caramel

class MemoryAiConversationStore : AiConversationStore {
    private val rows = linkedMapOf<Pair<String, String>, AiSession>()

    @Synchronized
    override fun list(account: String): List<AiSessionSummary> =
        rows.filterKeys { it.first == account }.values
            .sortedByDescending { it.updatedAt }
            .map { AiSessionSummary(it.id, it.title, it.updatedAt) }

    @Synchronized
    override fun load(account: String, id: String): AiSession? = rows[account to id]

    @Synchronized
    override fun save(account: String, session: AiSession): AiSession {
        val current = rows[account to session.id]
        // Example: stored revision 3 and incoming 3 saves as 4, while a second save still carrying
        // 3 throws.
        if ((current?.revision ?: 0L) != session.revision) {
            throw IllegalStateException("別の画面で会話が更新されています。別の会話として保存してください。")
        }
        val stored = session.copy(revision = session.revision + 1)
        rows[account to stored.id] = stored
        return stored
    }

    @Synchronized
    override fun delete(account: String, id: String) {
        rows.remove(account to id)
    }
}
