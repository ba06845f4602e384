/*
 * Holds one immutable snapshot of the AI assistant's state as a Kotlin data class. Each change is
 * made by copying it with new values, not by mutating fields. Every field has a default, so
 * AiState() alone gives the starting state.
 */
package jp.pelveno.caramel

/**
 * The no-argument form starts closed, idle and disconnected, with empty lists, stage 待機中, effort
 * xhigh and web on. The nullable fields, such as confirmation, question, savedAt and requestId,
 * stay null until a copy sets them. Generated equality compares every field.
 */
data class AiState(
    val opened: Boolean = false,
    val busy: Boolean = false,
    val connected: Boolean = false,
    val models: List<String> = emptyList(),
    val model: String = "",
    val label: String = "",
    val stage: String = "待機中",
    val answer: String = "",
    val events: List<String> = emptyList(),
    val confirmation: String? = null,
    val accounts: List<AiAccount> = emptyList(),
    val accountId: String = "",
    val welcome: Boolean = false,
    val web: Boolean = true,
    val images: List<AiImage> = emptyList(),
    val imageFolders: AiImageFolders? = null,
    val messages: List<AiChatMessage> = emptyList(),
    val question: AiQuestion? = null,
    val historyTrimmed: Boolean = false,
    val effort: String = "xhigh",
    val settingsOpened: Boolean = false,
    val sessionId: String = "",
    val sessions: List<AiSessionSummary> = emptyList(),
    val draft: String = "",
    val historyError: String = "",
    val savedAt: Long? = null,
    val saving: Boolean = false,
    val attachments: List<AiAttachment> = emptyList(),
    val references: List<AiFileReference> = emptyList(),
    val requestId: String? = null,
    val reading: Boolean = false,
    val canContinue: Boolean = false,
    val inputError: String = "",
    val uiWaiting: Boolean = false,
    val reasoningEfforts: Map<String, List<String>> = emptyMap(),
    val adminConfirmation: AiAdminConfirmation? = null,
    val revealRequestId: String? = null
)
