/*
 * Serializable chat message record whose defaults let a caller build one from just a role and
 * text.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

/**
 * Default values are evaluated on each construction, and on decoding they fill any absent fields,
 * so a message without an id or startedAt gets a fresh random UUID and the current time.
 */
@Serializable
data class AiChatMessage(
    val role: String,
    val text: String,
    val id: String = java.util.UUID.randomUUID().toString(),
    val requestId: String? = null,
    val images: List<AiImage> = emptyList(),
    val operations: List<AiOperation> = emptyList(),
    // 現在のフェーズ（フリップ表示用）
    val phase: String = "completed",
    // 解析開始・終了のタイムスタンプ。完成後も「解析時間」表示に使う
    val startedAt: Long = System.currentTimeMillis(),
    val endedAt: Long? = null,
    // 送信時点のシートから組み立てたAI用コンテキスト
    val context: kotlinx.serialization.json.JsonObject? = null,
    // アプリ再読み込み等で解析が途中で消えたメッセージか（残り時間計算を行わない）
    val interrupted: Boolean = false,
    // AIからユーザーへの確認質問（回答ボタン付き表示用）。null なら通常メッセージ
    val question: AiQuestion? = null,
    // ユーザーが添付した画像（AiImage形式で保持しユーザー吹き出しに表示）
    val attachments: List<AiImage> = emptyList()
)
